/*
 * Declares the unpaid-trips screen: the presenter loads the trip list, and the view shows it or an
 * empty state, which it can hide again.
 */
package es.torsator.pidetaxi.screens.payments.unpaid_trips_listing

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.TrackingInfo

interface UnpaidTripsListContract {

    interface View : BaseView {

        fun showUnpaidTripsList(userUnpaidTrips: List<TrackingInfo>)

        fun showEmptyStateView()

        fun hideEmptyState()
    }

    interface Presenter : BasePresenter<View> {

        /**
         * The trips that finished unpaid, as stored on this device.
         */
        fun getUnpaidTripsList()
    }
}
