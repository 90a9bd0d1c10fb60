package es.torsator.pidetaxi.screens.trips.listing.inprogress

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip

interface InProgressTripsContract {

    interface View : BaseView {

        fun showInProgressTrips(trips: ListBaseResponse<List<Trip>>)

        fun showEmptyStateView()
    }

    interface Presenter {

        fun getInProgressTrips(page: Int)
    }
}
