/*
 * Contract of the tracking screen, whose view can show the trip's information together with its
 * tracking.
 */
package es.torsator.pidetaxi.screens.tracking

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView

interface TrackingContract {
    interface View : BaseView {
        fun showTripInfoAndTracking()
    }

    interface Presenter : BasePresenter<View>
}
