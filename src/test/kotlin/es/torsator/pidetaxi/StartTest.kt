/*
 * Checks where the launcher sends the user in each login state. Each test first sets up the stored
 * login through StandIn and LocalStorage, because the launcher reads that state as it starts.
 * nextScreen then builds SplashActivity, waits for the first activity it starts, and turns that
 * intent's class name into a class.
 */
package es.torsator.pidetaxi

import android.app.Activity
import es.torsator.pidetaxi.network.utils.TokenUtils
import es.torsator.pidetaxi.screens.login.LoginActivity
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.splash.SplashActivity
import es.torsator.pidetaxi.storage.LocalStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = StandIn.start()

    @After
    fun tearDown() = StandIn.stop()

    /** Starts the launcher and returns the screen it goes on to, once it has. */
    private fun nextScreen(): Class<out Activity> {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: String? = null
        // Each call to nextStartedActivity takes the next started intent off the queue. The lambda
        // records the first class name it finds and returns true then. An intent with no
        // component, such as a permission request, gives null, so the wait goes on.
        StandIn.waitFor { app.nextStartedActivity?.component?.className?.also { next = it } != null }
        @Suppress("UNCHECKED_CAST")
        return Class.forName(next!!) as Class<out Activity>
    }

    @Test
    fun withoutLoginTheLauncherEndsOnLogin() {
        assertEquals(LoginActivity::class.java, nextScreen())
    }

    @Test
    fun aStoredLoginGoesToTheMainScreen() {
        StandIn.signIn()
        assertEquals(MainActivity::class.java, nextScreen())
    }

    @Test
    fun anExpiredTokenIsRefreshedThroughTheStandInFirst() {
        StandIn.signIn()
        val oldToken = LocalStorage.getLoginData()!!.accessToken
        // Only the access token's expiry is set one second in the past, so the launcher must
        // refresh it before it moves on. The following assertions check that the token changed and
        // is no longer expired.
        LocalStorage.saveTokenExpiration(System.currentTimeMillis() - 1000)

        assertEquals(MainActivity::class.java, nextScreen())
        assertFalse(oldToken == LocalStorage.getLoginData()!!.accessToken)
        assertFalse(TokenUtils.isTokenExpired())
    }

    @Test
    fun anExpiredRefreshTokenClearsTheLoginAndGoesToLogin() {
        StandIn.signIn()
        // Here the refresh token has expired, so nothing can be refreshed. The test expects the
        // stored login to be cleared.
        LocalStorage.saveRefreshTokenExpiration(System.currentTimeMillis() - 1000)

        assertEquals(LoginActivity::class.java, nextScreen())
        assertNull(LocalStorage.getLoginData())
    }
}
