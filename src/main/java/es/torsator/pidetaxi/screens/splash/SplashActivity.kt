/*
 * Chooses the first screen at launch. It makes sure a device UUID is stored, then looks at stored
 * login data: an expired access token starts a refresh through the presenter, whose callbacks lead
 * to the main or login screen; an expired refresh token clears all stored data and goes to login;
 * any other case waits three seconds. After the wait it goes to main if login data exists, else to
 * login, and the main route turns to the rating screen when the last trip is still unrated.
 */
package es.torsator.pidetaxi.screens.splash

import android.os.Bundle
import android.os.Handler

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.network.utils.TokenUtils
import es.torsator.pidetaxi.screens.login.LoginActivity
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.rating.RatingActivity
import es.torsator.pidetaxi.storage.LocalStorage

class SplashActivity : BaseActivity<SplashContract.View, SplashPresenter>(), SplashContract.View {

    override var toolbarType: ToolbarType = ToolbarType.NO_TOOLBAR
    override fun getContentLayout(): Int = R.layout.activity_splash

    override var mPresenter = SplashPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkDeviceUUID()
        // The access token is tested first, so the refresh token's expiry is only tested while the
        // access token is still valid.
        if (LocalStorage.getLoginData() != null) {
            if (TokenUtils.isTokenExpired()) {
                mPresenter.refreshToken()
            } else if (TokenUtils.isRefreshTokenExpired()) {
                LocalStorage.clearAllData()
                navigateToLogin()
            } else {
                showNormalSplash()
            }
        } else {
            showNormalSplash()
        }
    }

    private fun showNormalSplash() {
        Handler().postDelayed({
            // Login data is read again when the 3000 ms delay ends, not reused from the check in
            // onCreate.
            if (LocalStorage.getLoginData() != null) navigateToMain() else navigateToLogin()
        }, 3000)
    }

    private fun navigateToLogin() {
        navigateTo(LoginActivity::class.java, true)
    }

    private fun navigateToMain() {
        if (isLastTripNotRated()) {
            navigateToRatingScreen()
        } else {
            navigateTo(MainActivity::class.java, true)
        }
    }

    /**
     * Both checks are needed: an unrated flag with an empty trip id still goes to the main screen.
     */
    private fun isLastTripNotRated() = LocalStorage.isLastTripNotRated() &&
            LocalStorage.getLastTripId().isNotEmpty()

    private fun navigateToRatingScreen() {
        val bundle =  Bundle()
        bundle.putString("tripId", LocalStorage.getLastTripId())
        bundle.putString("driverName", LocalStorage.getLastDriverName())
        navigateToWithFinish(RatingActivity::class.java, bundle)
    }

    private fun checkDeviceUUID() {
        mPresenter.checkDeviceUUID()
    }

    /**
     * Reached from the presenter once the repo has saved the new tokens.
     */
    override fun onRefreshTokenSuccess() {
        navigateToMain()
    }

    override fun onRefreshTokenFailure() {
        navigateToLogin()
    }
}
