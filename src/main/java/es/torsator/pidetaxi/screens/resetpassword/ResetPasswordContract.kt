/*
 * Contract for resetting a password: the presenter takes an e-mail, and the view hears of success
 * or gets the BusinessError.
 */
package es.torsator.pidetaxi.screens.resetpassword

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.base.BusinessError

interface ResetPasswordContract {

    interface View : BaseView {
        fun onResetingPasswordSuccess()
        fun onActivationError(businessError: BusinessError)
    }

    interface Presenter {
        fun resetPassword(email: String)
    }
}
