/*
 * Exercises the signed-in shell of the app: the drawer of MainActivity, the no-internet dialog
 * that a connectivity broadcast raises, and the registration of the Firebase token with the
 * backend. setUp starts StandIn and signs in before each test. tearDown restores the network info
 * captured when the test instance was built and broadcasts it, so a connection lost in one test
 * does not carry into the next. Connectivity is driven through Robolectric's shadow
 * ConnectivityManager followed by a CONNECTIVITY_ACTION broadcast.
 */
package es.torsator.pidetaxi.account

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.google.android.gms.tasks.Tasks
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.InstanceIdResult
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMPresenter
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.main.dialog.NoInternetConnectionDialog
import es.torsator.pidetaxi.screens.payments.user_payments.listing.UserPaymentsActivity
import es.torsator.pidetaxi.screens.profile.ProfileActivity
import es.torsator.pidetaxi.screens.settings.SettingsActivity
import es.torsator.pidetaxi.screens.splash.SplashActivity
import es.torsator.pidetaxi.screens.taxionthefly.TaxiOnTheFlyActivity
import es.torsator.pidetaxi.screens.trips.listing.host.TripsActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.server.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Holds the network that is active when the test instance is created. Tests may set the active
     * network to null, and tearDown uses this value to restore it.
     */
    private val connected = connectivity.activeNetworkInfo

    @Before
    fun setUp() {
        StandIn.start()
        StandIn.signIn()
    }

    @After
    fun tearDown() {
        // The connection comes back, so no later screen starts with the dialog.
        shadowOf(connectivity).setActiveNetworkInfo(connected)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()
        StandIn.stop()
    }

    @Test
    fun eachDrawerEntryOpensItsScreenAndLogoutEndsTheSession() {
        val main = Screens.open(MainActivity::class.java)
        // Drains the queue of started intents left by opening MainActivity. After this, each
        // Screens.next() sees only the intent caused by the drawer action just performed.
        while (shadowOf(app).nextStartedActivity != null) Unit
        val nav = main.findViewById<NavigationView>(R.id.navView)
        // Maps each menu item id to the activity it must start. performIdentifierAction fires the
        // item as a tap would, and Screens.next() returns the next started intent that names a
        // component.
        mapOf(R.id.navMenuPayments to UserPaymentsActivity::class.java, R.id.navMyAccount to ProfileActivity::class.java,
            R.id.navMenuTrips to TripsActivity::class.java, R.id.navMenuSettings to SettingsActivity::class.java,
            R.id.navMenuTaxiOnTheFly to TaxiOnTheFlyActivity::class.java).forEach { (item, screen) ->
            nav.menu.performIdentifierAction(item, 0)
            assertEquals(screen.name, Screens.next().component!!.className)
        }
        nav.getHeaderView(0).findViewById<android.view.View>(R.id.profileLayout).performClick()
        assertEquals(ProfileActivity::class.java.name, Screens.next().component!!.className)

        // Logout must do two things: go back to SplashActivity and remove the stored login.
        nav.menu.performIdentifierAction(R.id.navMenuLogout, 0)
        assertEquals(SplashActivity::class.java.name, Screens.next().component!!.className)
        assertNull(LocalStorage.getLoginData())
    }

    @Test
    fun losingTheConnectionShowsTheNoInternetDialog() {
        Screens.open(SettingsActivity::class.java)
        // A null active network followed by the broadcast is what makes the app see the connection
        // as lost.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        StandIn.waitFor { ShadowDialog.getLatestDialog() is NoInternetConnectionDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theFirebaseTokenAndDeviceAreRegisteredWithTheBackend() {
        // The permission is granted up front, as it would be for a user who had allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Offline for the device-name lookup, which then answers from the device itself.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // The presenter is asked to register first. onComplete then hands it an instance-id result
        // directly, as a finished Task built by Tasks.forResult.
        val presenter = RegisterFCMPresenter()
        presenter.registerClientForFCM(app)
        // Firebase's answer, as its instance-id task hands it over.
        presenter.onComplete(Tasks.forResult(object : InstanceIdResult {
            override fun getId() = "instance-1"
            override fun getToken() = "fcm-token-1"
        }))
        // Passes once Store's account u1 holds the token from that result, which shows the token
        // reached the backend.
        StandIn.waitFor { Store.account("u1").fcmToken == "fcm-token-1" }
    }
}
