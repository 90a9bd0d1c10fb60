/*
 * Declares the registration screen: the presenter registers and can then log in silently. The view
 * receives the register or login result and can move to SMS or e-mail activation with a Bundle of
 * arguments.
 */
package es.torsator.pidetaxi.screens.register

import android.os.Bundle

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.entities.RegisterRequest
import es.torsator.pidetaxi.entities.RegisterResponse

interface RegisterContract {

    interface View : BaseView {
        fun register(registerRequest: RegisterRequest)
        fun onRegisterSuccess(registerResponse: RegisterResponse)
        fun navigateToSMSActivation(bundle: Bundle)
        fun navigateToEmailActivation(bundle: Bundle)
        fun onLoginSuccess(loginResponse: LoginResponse)
        fun onLoginFailure()
    }

    interface Presenter {
        fun register(registerRequest: RegisterRequest)
        fun silentLogin(loginRequest: LoginRequest)
    }
}
