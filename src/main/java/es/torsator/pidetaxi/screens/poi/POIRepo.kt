/*
 * Fetches one page of a company's POIs from PlacesApiManager through BaseRepo.loadNetwork.
 * PoiResponseCallback is built around the presenter's listener.
 */
package es.torsator.pidetaxi.screens.poi

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.POI
import es.torsator.pidetaxi.network.manager.PlacesApiManager

class POIRepo : BaseRepo() {

    fun getPOI(companyId: String, page: Int, resultListener: ResultListener<ListBaseResponse<MutableList<POI>>>) {
        loadNetwork(PlacesApiManager.getPOI(companyId, page), PoiResponseCallback(resultListener))
    }
}
