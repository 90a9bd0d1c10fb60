/*
 * Starts the scheduled-trips requests with BaseRepo.loadNetwork. Each request gets its own
 * callback class, built around the caller's listener.
 */
package es.torsator.pidetaxi.screens.trips.listing.scheduled

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.network.manager.TripsApiManager

class ScheduledTripsRepo : BaseRepo() {

    fun getScheduledTrips(page: Int, resultListener: ResultListener<ListBaseResponse<List<Trip>>>) {
        loadNetwork(TripsApiManager.getScheduledTrips(page), ScheduledTripsGetScheduledTripsCallback(resultListener))
    }

    /**
     * An edit sends the whole CreateTripRequest for the given trip id, and its listener expects a
     * String result.
     */
    fun editTrip(tripId: String, createTripRequest: CreateTripRequest, resultListener: ResultListener<String>) {
        loadNetwork(TripsApiManager.editTrip(tripId, createTripRequest), ScheduledTripsEditTripCallback(resultListener))
    }
}
