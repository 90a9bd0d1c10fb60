/*
 * Fetches one trip's details by id with BaseRepo.loadNetwork; GetTripDetailsCallback turns the
 * response into a TripDetails or an error for the listener.
 */
package es.torsator.pidetaxi.screens.trips.details

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.TripDetails
import es.torsator.pidetaxi.network.manager.TripsApiManager

class TripDetailsRepo : BaseRepo() {

    fun getTripDetails(tripId: String, resultListener: ResultListener<TripDetails>) {
        loadNetwork(TripsApiManager.getTripDetails(tripId), GetTripDetailsCallback(resultListener))
    }
}
