package es.torsator.pidetaxi.screens.trips.listing.host

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView

/**
 * Contract of the trips hub; its tabs load their own lists.
 */
interface TripsActivityContract {

    interface View : BaseView

    interface Presenter : BasePresenter<View>
}
