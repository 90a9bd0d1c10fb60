/*
 * Reads the unpaid trips from LocalStorage on each request and passes them straight to the view,
 * with no network call. An empty list still goes to showUnpaidTripsList.
 */
package es.torsator.pidetaxi.screens.payments.unpaid_trips_listing

import es.torsator.pidetaxi.storage.LocalStorage

class UnpaidTripsListPresenter : UnpaidTripsListContract.Presenter {

    var mView: UnpaidTripsListContract.View? = null

    override fun attachView(view: UnpaidTripsListContract.View) {
        mView = view
    }

    override fun detachView() {
        mView = null
    }

    override fun getUnpaidTripsList() {
        mView?.showUnpaidTripsList(LocalStorage.getUnPaidTripsList())
    }
}
