/*
 * Contract of the scheduled trips tab. The presenter loads pages of trips and edits a trip by id
 * with a CreateTripRequest. The view shows the page, an empty state, or an edit's success or its
 * integer error code.
 */
package es.torsator.pidetaxi.screens.trips.listing.scheduled

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip

interface ScheduledTripsContract {

    interface View : BaseView {

        fun showScheduledTrips(trips: ListBaseResponse<List<Trip>>)

        fun showEmptyStateView()

        fun onEditTripSuccess()

        fun onEditTripFailed(errorCode: Int)
    }

    interface Presenter {

        fun getScheduledTrips(page: Int)

        fun editTrip(tripId: String, createTripRequest: CreateTripRequest)
    }
}
