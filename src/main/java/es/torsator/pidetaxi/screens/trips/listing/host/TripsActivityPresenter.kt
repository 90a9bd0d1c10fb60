/*
 * Only keeps the attached view between attachView and detachView; it loads nothing itself.
 */
package es.torsator.pidetaxi.screens.trips.listing.host

class TripsActivityPresenter : TripsActivityContract.Presenter {

    var mView: TripsActivityContract.View? = null

    override fun attachView(view: TripsActivityContract.View) {
        mView = view
    }

    override fun detachView() {
        mView = null
    }
}
