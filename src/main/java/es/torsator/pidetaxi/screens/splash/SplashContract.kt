/*
 * Splash contract: the presenter refreshes the token and checks the device UUID, and the view
 * hears how the refresh went.
 */
package es.torsator.pidetaxi.screens.splash

import es.torsator.pidetaxi.base.BaseView

interface SplashContract {

    interface View : BaseView {
        fun onRefreshTokenSuccess()
        fun onRefreshTokenFailure()
    }

    interface Presenter {
        fun refreshToken()
        fun checkDeviceUUID()
    }
}
