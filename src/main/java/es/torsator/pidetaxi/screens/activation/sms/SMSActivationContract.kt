/*
 * Declares what activation presenters report to a view. EmailActivationActivity implements this
 * View too, and a failed resend also arrives as onActivationError.
 */
package es.torsator.pidetaxi.screens.activation.sms

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.base.BusinessError

interface SMSActivationContract {

    interface View : BaseView {
        fun onActivationSuccess()
        fun onResendActivationCodeSuccess()
        fun onActivationError(businessError: BusinessError)
    }

    interface Presenter {
        fun activate(otp: String, email: String)
        fun resendActivationCode(email: String)
    }
}
