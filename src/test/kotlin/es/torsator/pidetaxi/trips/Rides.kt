package es.torsator.pidetaxi.trips

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.Location
import es.torsator.pidetaxi.entities.PriceTypeEstimateRequest
import es.torsator.pidetaxi.network.manager.TripsApiManager
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.fcm.FcmStandIn
import es.torsator.pidetaxi.stubs.server.Dispatcher
import es.torsator.pidetaxi.stubs.server.Store
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helper for the trips and paying tests: trips booked as the app books them, driven on by the dispatcher stand-in. */
object Rides {
    const val USER = "u1"

    fun address(name: String, lat: Double, lng: Double) = Address().apply {
        streetName = name; mapName = name; location = Location(lat, lng)
    }

    /** Signs the seeded user in and keeps their language, as the login screen does. */
    fun signIn() {
        StandIn.signIn()
        LocalStorage.saveUserLang(LocalStorage.getUser()!!.lang)
    }

    /** Gives the signed-in user a card on the stand-in (as adding one would) and stores the user again; returns its id. */
    fun addCard(expiry: String = "12/39", digits: String = "321"): String {
        Store.account(USER).cards += com.google.gson.Gson().fromJson("""{"id":"cc-$expiry","type":"creditCard","name":"Ana",
            "data":{"cardBrand":"VISA","expirationDate":"$expiry","cardNumberLastThreeDigits":"$digits","userId":"1","userToken":"t"}}""", com.google.gson.JsonObject::class.java)
        signIn()
        return "cc-$expiry"
    }

    /** Books a trip from the city hall to the science park (c1) now or at [at]; a card trip may take the fixed price. */
    fun book(at: Long? = null, method: String = "cash", paymentId: String? = null, fixed: Boolean = false): String {
        val request = CreateTripRequest().apply {
            bookingType = if (at == null) 0 else 1; bookingDate = at
            pickupAddress = address("Plaza del Ayuntamiento", 39.4697, -0.3774)
            destinationAddress = address("Avenida del Professor Lopez Pinero", 39.4548, -0.3506)
            paymentMethod = method; this.paymentId = paymentId
        }
        if (fixed) {
            request.agreedPriceType = "fixedPrice"
            request.routeId = TripsApiManager.priceTypeEstimate(PriceTypeEstimateRequest().apply {
                pickupAddress = request.pickupAddress; destinationAddress = request.destinationAddress
                paymentMethod = method; agreedPriceType = "fixedPrice"
            }).blockingFirst().entity!!.estimatedRouteId
        }
        return TripsApiManager.createTrip(request).blockingFirst().entity!!
    }

    /** Moves the trip on [steps] times, as the dispatcher and driver would. */
    fun advance(tripId: String, steps: Int) = repeat(steps) { Dispatcher.advance(tripId) }

    /** Hands the user's queued pushes to the app and lets it handle them. */
    fun pushes() {
        FcmStandIn.deliver(USER)
        StandIn.waitFor { true }
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun message(d: Dialog = dialog()) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun press(button: Int, d: AlertDialog = dialog()) {
        d.getButton(button).performClick()
        StandIn.waitFor { true }
    }

    fun pressOk() = press(DialogInterface.BUTTON_POSITIVE)

    /** The next screen the app started, or null. */
    fun next() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    fun started(activity: Class<out Activity>) = next()?.takeIf { it.component?.className == activity.name }
}
