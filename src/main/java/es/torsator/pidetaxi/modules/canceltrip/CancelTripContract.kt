/*
 * Defines a cancel-trip screen's two results and the two requests its presenter makes for a trip
 * id.
 */
package es.torsator.pidetaxi.modules.canceltrip

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.CancelationPolicyResponse

interface CancelTripContract {
    interface View : BaseView {
        /**
         * The presenter calls this only after a successful cancel; failures go to showError
         * instead.
         */
        fun onCancelTripSuccess()
        fun onGettingCancelationPolicySuccess(cancelationPolicy: CancelationPolicyResponse)
    }

    interface Presenter : BasePresenter<View> {
        fun cancelTrip(tripId: String)
        /**
         * Asks for the fee that cancelling the trip now would cost.
         */
        fun getCancelationPolicy(tripId: String)
    }
}
