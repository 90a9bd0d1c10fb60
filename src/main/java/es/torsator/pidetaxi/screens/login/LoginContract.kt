/*
 * Declares both sides of the login screen's presenter-view split: the presenter takes login and
 * settings requests, and the view gets their outcomes back as callbacks, including retry, version
 * and activation cases.
 */
package es.torsator.pidetaxi.screens.login

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.entities.LoginResponse

interface LoginContract {

    interface View : BaseView {
        fun onLoginSuccess(loginResponse: LoginResponse)
        fun onLoginFailure()
        fun onLoginTryAgain()
        fun onVersionError(error: String?)
        /**
         * The Int form carries a string resource id, which the view turns into text.
         */
        fun onVersionError(error: Int?)
        fun onGettingAppSettingsSuccess(data: AppSettingsResponse)
        fun onAccountNotActivated(email: String, applicationActivationMethod: String?)
    }

    interface Presenter {
        fun login(loginRequest: LoginRequest)
        fun getAppSettings()
    }
}
