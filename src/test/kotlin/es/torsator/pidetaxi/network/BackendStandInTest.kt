/*
 * Runs the app's API managers over the network against the stub backend that StandIn starts before
 * each test and stops after it. The call helper subscribes each Observable through the app's
 * ResponseCallback and returns the success data or the BusinessError as a pair, so a test can
 * assert either side. The tests cover registration and activation before login, fare estimates
 * built from place lookups, company lookup by coordinates, and the card configuration push that
 * FcmStandIn hands to the app as a local broadcast. Tests that need an authenticated user call
 * StandIn.signIn first.
 */
package es.torsator.pidetaxi.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.entities.ActivateSmsRequest
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.CreditCardConfig
import es.torsator.pidetaxi.entities.EstimateRequest
import es.torsator.pidetaxi.entities.Location
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.entities.RegisterRequest
import es.torsator.pidetaxi.network.manager.CompanyApiManager
import es.torsator.pidetaxi.network.manager.PaymentApiManager
import es.torsator.pidetaxi.network.manager.PlacesApiManager
import es.torsator.pidetaxi.network.manager.TripsApiManager
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.screens.payments.utils.EncryptionUtils
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.fcm.FcmStandIn
import es.torsator.pidetaxi.stubs.server.Store
import io.reactivex.Observable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's managers against the backend stand-in (stubs/server), started here on a free port. */
@RunWith(RobolectricTestRunner::class)
class BackendStandInTest {

    @Before
    fun setUp() = StandIn.start()

    @After
    fun tearDown() = StandIn.stop()

    /** Runs the call through the app's ResponseCallback: the answer, or the BusinessError it makes of a failure. */
    private fun <T> call(o: Observable<T>): Pair<T?, BusinessError?> {
        // Both stay null unless ResponseCallback calls back before subscribe returns, since the
        // pair is built right after subscribing.
        var data: T? = null
        var error: BusinessError? = null
        o.subscribe(object : ResponseCallback<T>() {
            override fun onSuccess(data0: T) { data = data0 }
            override fun onFailed(businessError: BusinessError) { error = businessError }
        })
        return data to error
    }

    @Test
    fun loginTakesTheRegisteredPasswordOnlyOnceActivated() {
        // nanoTime makes the e-mail differ on every run, so register never meets an account
        // already held by the stub Store.
        val email = "luis${System.nanoTime()}@pidetaxi.test"
        val register = RegisterRequest().apply {
            this.email = email; password = "Secreta123"; firstName = "Luis"; lastName = "Pons"; countryCode = "34"; mobileNumber = "611222333"
        }
        // Registration reports "sms" as the activation method, and a login before activation fails
        // with code 4104 even with the right password.
        assertEquals("sms", call(UserApiManager.register(register)).first!!.entity!!.activationMethod)
        assertEquals(4104, call(UserApiManager.login(LoginRequest(email, "Secreta123"))).second!!.errorCode)

        // A wrong code is refused with 4106; the right one is read straight from the stub Store's
        // account for this e-mail.
        assertEquals(4106, call(UserApiManager.activate(ActivateSmsRequest(email, "0"))).second!!.errorCode)
        call(UserApiManager.activate(ActivateSmsRequest(email, Store.accountByEmail(email)!!.activationCode!!)))

        // After activation the same password logs in, and the refresh lifetime must be longer than
        // the access lifetime.
        val login = call(UserApiManager.login(LoginRequest(email, "Secreta123"))).first!!.entity!!
        assertTrue(login.accessToken.isNotEmpty() && login.expiresIn > 0 && login.refreshExpiresIn > login.expiresIn)
        // The password differs only in the case of its first letter, so this expects the
        // comparison to be case-sensitive and to fail with 4103.
        assertEquals(4103, call(UserApiManager.login(LoginRequest(email, "secreta123"))).second!!.errorCode)
    }

    /**
     * Builds an Address the way the app does: the search must yield exactly one prediction and its
     * placeId exactly one geocode result (single throws otherwise). The prediction's description
     * becomes the map name and the geocode's lat/lng the location.
     */
    private fun placeAddress(search: String): Address {
        val prediction = call(PlacesApiManager.getPlacesList("key", search, null)).first!!.predictions!!.single()
        val geocode = call(PlacesApiManager.getAddressDetails("key", prediction.placeId!!)).first!!.geocode.single()
        return Address().apply {
            mapName = prediction.description!!
            location = Location(geocode.geometry!!.location!!.lat, geocode.geometry!!.location!!.lng)
        }
    }

    @Test
    fun estimateGrowsWithTheDistanceBetweenTheAddresses() {
        StandIn.signIn()
        val pickup = placeAddress("ayuntamiento")
        // Every estimate starts from the same pickup, looks its destination up afresh and asks
        // company c1 for the fare.
        fun estimate(to: String) = call(TripsApiManager.estimate(EstimateRequest().apply {
            pickupAddress = pickup; destinationAddress = placeAddress(to); companyId = "c1"
        })).first!!.entity!!

        val near = estimate("colon")
        val far = estimate("malvarrosa")
        assertEquals("km", far.distanceUnit)
        // about 5 km as the crow flies, more by road
        assertTrue(far.distance.toString().toDouble() in 5.0..8.0)
        assertTrue(near.price.toDouble() < far.price.toDouble())
    }

    @Test
    fun companyIsTheOneWhoseZoneHoldsTheCoordinates() {
        StandIn.signIn()
        // A point inside c1's zone gives c1 with booking allowed, and a point further east gives
        // c2.
        val centre = call(CompanyApiManager.getCompany(39.4697, -0.3774, null)).first!!.entity!!
        assertEquals("c1", centre.company!!.id)
        assertTrue(centre.areaConfig!!.canBookTrip)
        assertEquals("c2", call(CompanyApiManager.getCompany(39.4784, -0.3236, null)).first!!.entity!!.company!!.id)

        // Coordinates outside every zone do not fail the call: the entity comes back with neither
        // a company nor a zone config.
        val madrid = call(CompanyApiManager.getCompany(40.4168, -3.7038, null)).first!!.entity!!
        assertNull(madrid.company)
        assertNull(madrid.zoneConfig)
    }

    @Test
    fun cardConfigurationPushDecryptsWithTheKeyOfItsRequestOnly() {
        StandIn.signIn()
        var message: String? = null
        // The receiver is registered before the payment call, so the broadcast cannot arrive
        // before anyone listens; it keeps the encryptedConfigMsg from the "bundle" extra.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                message = intent!!.getBundleExtra("bundle")!!.getString("encryptedConfigMsg")
            }
        }, IntentFilter("es.torsator.pidetaxi.ccConfig"))

        // The public key, auth key and key type from generateKeys go to the backend, which
        // encrypts the configuration for that request.
        val keys = EncryptionUtils.generateKeys()
        call(PaymentApiManager.initAddPayment(keys["publicKey"]!!, keys["authKey"]!!, keys["keyType"]!!, "creditCard"))
        // Delivers the pushes queued for the stored login's user; waitFor then polls until the
        // receiver has filled message.
        FcmStandIn.deliver(LocalStorage.getLoginData()!!.userId)
        StandIn.waitFor { message != null }

        val config = Gson().fromJson(EncryptionUtils.decrypt(message!!), CreditCardConfig::class.java)
        assertEquals("stub-merchant", config.clientCode)
        assertEquals("1234", config.terminalNumber)
        // decrypt works with the latest generated keys, so after a new generateKeys the same
        // message decrypts to an empty string rather than throwing.
        EncryptionUtils.generateKeys()
        assertEquals("", EncryptionUtils.decrypt(message!!))
    }
}
