/*
 * Declares the change-password screen's pair: the presenter takes a ChangePasswordRequest, and the
 * view hears of success or gets the BusinessError to show as an invalid password.
 */
package es.torsator.pidetaxi.screens.changepassword

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.entities.ChangePasswordRequest

interface ChangePasswordContract {

    interface View : BaseView {
        fun onPasswordChangedSuccessfully()
        fun showInvalidPassword(businessError: BusinessError)
    }

    interface Presenter {
        fun setNewPassword(changePasswordRequest: ChangePasswordRequest)
    }
}
