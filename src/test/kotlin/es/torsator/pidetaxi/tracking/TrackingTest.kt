/*
 * Runs the tracking screen against trips created through TripsApiManager, moving each trip on with
 * Dispatcher.advance and handing the resulting pushes to the app with FcmStandIn.deliver. The
 * companion helpers fix the order of steps: book() creates the trip and, unless a vehicle is
 * given, takes the booking push. Next, open() starts TrackingActivity with the extras the main
 * screen passes, and advance() steps the trip one status at a time. The first test follows two
 * advances, a call and a cancellation through the fee dialog. The second checks that booking a
 * missing vehicle shows an error and closes the screen, and that a cancel after four advances is
 * refused.
 */
package es.torsator.pidetaxi.tracking

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.PriceTypeEstimateRequest
import es.torsator.pidetaxi.network.manager.TripsApiManager
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.fcm.FcmStandIn
import es.torsator.pidetaxi.stubs.server.Dispatcher
import es.torsator.pidetaxi.stubs.server.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 1: a booked trip tracked through the dispatcher's status pushes, called and cancelled. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @Before
    fun setUp() {
        StandIn.start()
        // Sign-in has to come before the language is saved, because getLoginData is read right
        // after it.
        StandIn.signIn()
        // the user's language, as the login stores it (the fee dialog formats its time with it)
        LocalStorage.saveUserLang(LocalStorage.getLoginData()!!.lang)
        // Makes the activity manager report the app's own task before any screen is opened.
        runningTask()
    }

    @After
    fun tearDown() = StandIn.stop()

    @Test
    fun aBookedTripShowsEachStatusPushAndIsCancelledWithItsFee() {
        // The agreed-price booking stores a card on u1 and asks for a route estimate before the
        // trip is created.
        val tripId = book(agreedPrice = true)
        val tracking = open(tripId)
        // The company is shown before any advance, while the searching layout is still visible.
        StandIn.waitFor { tracking.text(R.id.tvCompany) == "Radio Taxi Valencia" }
        assertEquals(View.VISIBLE, tracking.findViewById<View>(R.id.searchingTaxiLayout).visibility)

        // The first advance brings the driver and vehicle, sets the sent status and hides the
        // searching layout.
        advance(tripId)
        StandIn.waitFor { tracking.text(R.id.tvDriveName) == "Jose Martinez" }
        assertEquals("Radio Taxi Valencia", tracking.text(R.id.tvCompany))
        assertEquals(View.GONE, tracking.findViewById<View>(R.id.searchingTaxiLayout).visibility)
        assertEquals(tracking.getString(R.string.trip_status_sent), tracking.text(R.id.tvStatus))
        assertEquals("Toyota Prius blanco", tracking.text(R.id.tvCarModel))

        advance(tripId)
        // The second advance moves the status to taxi on the way and fills in the ETA.
        StandIn.waitFor { tracking.text(R.id.tvStatus) == tracking.getString(R.string.format_tracking_status_taxi_on_way) }
        assertTrue(tracking.text(R.id.etaTv).isNotEmpty())

        tracking.findViewById<View>(R.id.ibCall).performClick()
        // The call button starts a dial intent, which Robolectric records instead of running.
        assertEquals(Intent.ACTION_DIAL, shadowOf(tracking).nextStartedActivity.action)

        tracking.findViewById<View>(R.id.cancelTv).performClick()
        val sure = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button confirms the cancel here, since the fee dialog follows it.
        sure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Waits until a different dialog has replaced the confirmation as the latest one.
        StandIn.waitFor { ShadowDialog.getLatestDialog() != sure }
        val fee = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(fee.findViewById<TextView>(android.R.id.message)!!.text.contains("3"))
        // The negative button on the fee dialog accepts the cancellation, and the screen then
        // starts MainActivity.
        fee.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        StandIn.waitFor { shadowOf(tracking).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun aFailedBookingClosesTheScreenAndACancelOnBoardIsRefused() {
        // a taxi on the fly booked on a taxi number that does not exist
        val failed = book("999")
        val other = open(failed)
        // book() takes no push when a vehicle is given, so the failure push is delivered here once
        // one is waiting.
        StandIn.waitFor { FcmStandIn.deliver("u1").isNotEmpty() }
        StandIn.waitFor { shown(other.getString(R.string.error_booking_failed_vehicle_doesnt_exist)) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Dismissing the error dialog closes the tracking screen.
        StandIn.waitFor { other.isFinishing }

        val tripId = book()
        val tracking = open(tripId)
        // After four advances, the wait below expects the on-map cancel to be hidden and a driver
        // name to be shown.
        repeat(4) { advance(tripId) }
        StandIn.waitFor { tracking.findViewById<View>(R.id.tvCancelOnMap).visibility == View.GONE && tracking.text(R.id.tvDriveName).isNotEmpty() }
        // The cancel button is still offered even though the cancel on the map is hidden.
        tracking.findViewById<View>(R.id.cancelTv).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The refusal arrives as a push, which is delivered once one is waiting.
        StandIn.waitFor { FcmStandIn.deliver("u1").isNotEmpty() }
        StandIn.waitFor { shown(tracking.getString(R.string.error_canceling_trip_failed)) }
        // The refused cancel leaves the screen open.
        assertTrue(!tracking.isFinishing)
    }

    companion object {
        /**
         * Each address string serves twice: Gson turns it into the request's Address, and open()
         * passes it unchanged as an intent extra.
         */
        private const val PICKUP = """{"location":{"latitude":39.4697,"longitude":-0.3774},"mapName":"Plaza del Ayuntamiento",
            "streetName":"Plaza del Ayuntamiento","buildingNumber":"1","cityName":"Valencia","countryName":"Spain"}"""
        private const val DESTINATION = """{"location":{"latitude":39.4548,"longitude":-0.3506},"mapName":"Ciudad de las Artes",
            "streetName":"Avenida del Professor Lopez Pinero","buildingNumber":"7","cityName":"Valencia","countryName":"Spain"}"""

        /**
         * Books a ride now, paid in cash (on the given taxi, as taxi on the fly does) or at an agreed price by a card
         * on file, and takes the booking push.
         */
        fun book(vehicle: String? = null, agreedPrice: Boolean = false): String = TripsApiManager.createTrip(CreateTripRequest().apply {
            companyId = "c1"
            bookingType = 0
            pickupAddress = Gson().fromJson(PICKUP, Address::class.java)
            destinationAddress = Gson().fromJson(DESTINATION, Address::class.java)
            paymentMethod = "cash"
            numberOfPassengers = 1
            // A non-null vehicleIDToPreAssign also makes book() skip the push delivery at its end.
            vehicleIDToPreAssign = vehicle
            if (agreedPrice) {
                // The card is put on u1 in Store before its id is sent as paymentId.
                Store.account("u1").cards += Gson().fromJson("""{"id":"card1","type":"creditCard","data":{"expirationDate":"12/39"}}""", JsonObject::class.java)
                paymentMethod = "creditCard"
                paymentId = "card1"
                agreedPriceType = "fixedPrice"
                // The estimate must run before the trip is created: it receives the same company,
                // addresses, method and price type as the trip, and its estimatedRouteId becomes
                // routeId.
                routeId = TripsApiManager.priceTypeEstimate(PriceTypeEstimateRequest().also {
                    it.companyId = companyId; it.pickupAddress = pickupAddress; it.destinationAddress = destinationAddress
                    it.paymentMethod = paymentMethod; it.agreedPriceType = agreedPriceType; it.numberOfPassengers = 1
                }).blockingFirst().entity!!.estimatedRouteId
            }
        }).blockingFirst().entity!!.also { if (vehicle == null) FcmStandIn.deliver("u1") }

        /** The app's own task, as a device lists it (tracking reads its top activity). */
        fun runningTask() {
            val app = RuntimeEnvironment.getApplication()
            // setTasks replaces the shadow's task list with this single task.
            shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
                topActivity = ComponentName(app, TrackingActivity::class.java)
            }))
        }

        /** Opens tracking as the main screen does after booking. */
        fun open(tripId: String): TrackingActivity = Robolectric.buildActivity(TrackingActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), TrackingActivity::class.java)
                .putExtra("tripId", tripId).putExtra("paymentMethod", "cash").putExtra("comingFromScreen", "comingFromScreen")
                .putExtra("pickupAddress", PICKUP).putExtra("destinationAddress", DESTINATION)).setup().get()

        /** The dispatcher moves the trip on; its push reaches the app. */
        fun advance(tripId: String) {
            Dispatcher.advance(tripId)
            // Delivery follows right after the dispatcher moves the trip, so the status push
            // reaches the app before the caller starts waiting on the screen.
            FcmStandIn.deliver("u1")
        }

        /** Whether a dialog with this message has been shown. */
        fun shown(message: String) = ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }

        /**
         * Reads a view's text as a plain String, for the tracking screen's labels.
         */
        fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    }
}
