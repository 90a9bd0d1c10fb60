/*
 * Starts the history request for one page with BaseRepo.loadNetwork; GetHistoryTripsCallback
 * unwraps the response for the caller's listener.
 */
package es.torsator.pidetaxi.screens.trips.listing.history

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.network.manager.TripsApiManager

class HistoryTripsRepo : BaseRepo() {

    fun getHistoryTrips(page: Int, resultListener: ResultListener<ListBaseResponse<List<Trip>>>) {
        loadNetwork(TripsApiManager.getHistoryTrips(page), GetHistoryTripsCallback(resultListener))
    }
}
