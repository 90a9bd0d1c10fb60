/*
 * Contract of the trip history tab: the presenter loads one numbered page of trips, and the view
 * shows that page or an empty state.
 */
package es.torsator.pidetaxi.screens.trips.listing.history

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip

interface HistoryTripsContract {

    interface View : BaseView {

        fun showHistoryTrips(trips: ListBaseResponse<List<Trip>>)

        fun showEmptyStateView()
    }

    interface Presenter {

        fun getHistoryTrips(page: Int)
    }
}
