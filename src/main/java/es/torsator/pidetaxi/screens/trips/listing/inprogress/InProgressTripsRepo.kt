/*
 * Starts the in-progress trips request for one page with BaseRepo.loadNetwork, using an
 * InProgressTripsResponseCallback built around the caller's listener.
 */
package es.torsator.pidetaxi.screens.trips.listing.inprogress

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.network.manager.TripsApiManager

class InProgressTripsRepo : BaseRepo() {

    fun getInProgressTrips(page: Int, resultListener: ResultListener<ListBaseResponse<List<Trip>>>) {
        loadNetwork(TripsApiManager.getInProgressTrips(page), InProgressTripsResponseCallback(resultListener))
    }
}
