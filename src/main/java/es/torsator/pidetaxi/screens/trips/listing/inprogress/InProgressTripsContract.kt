package es.torsator.pidetaxi.screens.trips.listing.inprogress

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip

interface InProgressTripsContract {

    interface View : BaseView {

        fun showInProgressTrips(trips: ListBaseResponse<List<Trip>>)

        /**
         * Only the trips tab shows an empty state; the main screen lists the trips alone.
         */
        fun showEmptyStateView() {}
    }

    interface Presenter {

        fun getInProgressTrips(page: Int)
    }
}
