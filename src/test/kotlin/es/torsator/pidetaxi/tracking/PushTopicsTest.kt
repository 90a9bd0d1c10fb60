/*
 * Feeds FCM data messages straight into MyFirebaseService.onMessageReceived and, for each topic
 * and mix of optional keys, checks three effects. These are the notification posted and the
 * activity its content intent targets, the local broadcast actions sent, and the state left in
 * LocalStorage or MapTrackingLiveData. push() clears notifications and captured broadcasts before
 * each message and drains the main looper after it, so every assertion sees only that message's
 * effects. A receiver registered on LocalBroadcastManager records intents for the listed actions
 * into broadcasts, and actions() reduces them to their short names.
 */
package es.torsator.pidetaxi.tracking

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.firebase.MyFirebaseService
import es.torsator.pidetaxi.screens.arrival.ArrivalActivity
import es.torsator.pidetaxi.screens.location.MapTrackingLiveData
import es.torsator.pidetaxi.screens.pay.PayActivity
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.screens.trips.details.TripDetailsActivity
import es.torsator.pidetaxi.screens.trips.listing.host.TripsActivity
import es.torsator.pidetaxi.storage.LocalStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Job 2: what each push topic posts (notification and its target screen) and broadcasts, with and without its optional keys. */
@RunWith(RobolectricTestRunner::class)
class PushTopicsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read through its Robolectric shadow to list the notifications that are currently posted.
     */
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * A single service instance, created once per test instance, receives every message.
     */
    private val service = Robolectric.buildService(MyFirebaseService::class.java).create().get()
    /**
     * Filled by the receiver registered in the test and emptied by push() before each message.
     */
    private val broadcasts = ArrayList<Intent>()

    /** Hands the push to the service as FCM would; returns the notification's target (null: none posted, NONE: no target). */
    private fun push(vararg data: Pair<String, String>): String? {
        // Clearing first lets singleOrNull below count only the notification this message posts.
        notifications.cancelAll()
        broadcasts.clear()
        // The sender string only satisfies RemoteMessage.Builder; the topic and its options travel
        // in the data map.
        service.onMessageReceived(RemoteMessage.Builder("u1@fcm.googleapis.com").setData(mapOf(*data)).build())
        // LocalBroadcastManager delivers through the main looper, so queued work is run before
        // broadcasts or notifications are read.
        ShadowLooper.idleMainLooper()
        // Returns null both when nothing was posted and when more than one notification is
        // present, since singleOrNull gives null in either case.
        val posted = shadowOf(notifications).allNotifications.singleOrNull() ?: return null
        // A posted notification without a content intent maps to NONE; otherwise the result is the
        // class name of the activity its PendingIntent would start.
        return posted.contentIntent?.let { shadowOf(it).savedIntent.component!!.className } ?: NONE
    }

    /**
     * Drops the package prefix, so es.torsator.pidetaxi.tripUpdated becomes tripUpdated.
     */
    private fun actions() = broadcasts.map { it.action!!.substringAfterLast('.') }

    @Test
    fun eachTopicPostsItsNotificationBroadcastAndTarget() {
        StandIn.freshProcess()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent }
        }
        // Only these full action names are captured, and both spellings AddingCCFailed and
        // addingCCFailed are registered because the topics below use both.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter().apply {
            listOf("tripBookingSucceed", "tripBookingFailedVehicleBusy", "tripBookingFailed", "tripPushMessage", "tripNeedsToBePaid",
                "tripCanceled", "tripCancelingFailed", "tripUpdated", "tripUpdatingFailed", "AddingCCSucceed", "AddingCCFailed",
                "paycometPayment", "paycometPaymentFailed", "ccConfig", "addingCCFailed").forEach { addAction("es.torsator.pidetaxi.$it") }
        })

        // tripBooked: ride now, scheduled, failure, and without success or bookingType
        assertEquals(TrackingActivity::class.java.name, push("topic" to "tripBooked", "success" to "true", "tripId" to "t1", "bookingType" to "0"))
        // The string bookingType from the push arrives on the broadcast as an int extra, so "0" is
        // read back as 0.
        assertEquals(listOf("tripBookingSucceed"), actions())
        assertEquals(0, broadcasts[0].getIntExtra("bookingType", -1))
        // The same success push with bookingType 1 targets the trips list instead of tracking.
        assertEquals(TripsActivity::class.java.name, push("topic" to "tripBooked", "success" to "true", "tripId" to "t1", "bookingType" to "1"))
        // A failed booking posts no notification, and with the errorCode given it sends the
        // vehicle-busy action rather than the general failure.
        assertNull(push("topic" to "tripBooked", "success" to "false", "tripId" to "t1", "errorCode" to "4227"))
        assertEquals(listOf("tripBookingFailedVehicleBusy"), actions())
        // Without errorCode or tripId, the failure falls back to the general tripBookingFailed
        // action.
        assertNull(push("topic" to "tripBooked", "success" to "false"))
        assertEquals(listOf("tripBookingFailed"), actions())
        // With success missing but a tripId present, the service still broadcasts success and
        // posts a notification that has no content intent.
        assertEquals(NONE, push("topic" to "tripBooked", "tripId" to "t1"))
        assertEquals(listOf("tripBookingSucceed"), actions())
        // two trips booked one after the other: each notification opens its own trip
        notifications.cancelAll()
        // Both messages are handed over before the looper runs, so the two notifications exist
        // side by side; sorting the ids removes any dependence on the order the manager lists
        // them.
        for (id in listOf("t1", "t2")) service.onMessageReceived(RemoteMessage.Builder("u1@fcm.googleapis.com")
            .setData(mapOf("topic" to "tripBooked", "success" to "true", "tripId" to id, "bookingType" to "0")).build())
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("t1", "t2"), shadowOf(notifications).allNotifications
            .map { shadowOf(it.contentIntent).savedIntent.getStringExtra("tripId") }.sorted())

        // tripStatusUpdated: on the way, finished in cash, finished by card unpaid, without tracking info
        val taxi = """"taxiData":{"taxiDriverName":"Jose","vehicleDescription":"Prius","vehiclePlateNumber":"1234 KLM"}"""
        assertEquals(TrackingActivity::class.java.name, push("topic" to "tripStatusUpdated", "success" to "true", "tripId" to "t1",
            "trackingInfo" to """{"status":"300",$taxi,"paymentMethod":"cash"}"""))
        assertEquals(listOf("tripPushMessage"), actions())
        // The tracking payload is also published to MapTrackingLiveData, with its status kept as
        // the string that was sent.
        assertEquals("300", MapTrackingLiveData.instance.value!!.trackingPushMessage!!.trackingInfo!!.status)
        assertEquals(ArrivalActivity::class.java.name, push("topic" to "tripStatusUpdated", "success" to "true", "tripId" to "t1",
            "trackingInfo" to """{"status":"955",$taxi,"paymentMethod":"cash","finalPrice":"12.40"}"""))
        // The service records the trip as the last one not yet rated, along with the driver name
        // from taxiData.
        assertTrue(LocalStorage.isLastTripNotRated() && LocalStorage.getLastTripId() == "t1" && LocalStorage.getLastDriverName() == "Jose")
        assertEquals(PayActivity::class.java.name, push("topic" to "tripStatusUpdated", "success" to "true", "tripId" to "t2",
            "trackingInfo" to """{"status":"955","paid":false,"paymentMethod":"creditCard","finalPrice":"9.00"}"""))
        // With paid false and a creditCard method, tripNeedsToBePaid is sent before
        // tripPushMessage and the target is PayActivity.
        assertEquals(listOf("tripNeedsToBePaid", "tripPushMessage"), actions())
        // The unpaid-trips list then holds exactly this trip.
        assertEquals("t2", LocalStorage.getUnPaidTripsList().single().tripId)
        // Without trackingInfo no notification is posted, yet the push-message broadcast still
        // goes out.
        assertNull(push("topic" to "tripStatusUpdated", "tripId" to "t3"))
        assertEquals(listOf("tripPushMessage"), actions())

        // tripCanceled: with its reason, without the trip, and refused for a scheduled trip
        assertEquals(TripDetailsActivity::class.java.name, push("topic" to "tripCanceled", "success" to "true", "tripId" to "t1",
            "trip" to """{"cancellationReason":"No taxi"}"""))
        assertEquals(listOf("tripCanceled"), actions())
        // The reason from the trip JSON ends the notification body, which is read from the
        // android.text extra.
        assertTrue(shadowOf(notifications).allNotifications[0].extras.getCharSequence("android.text").toString().endsWith("No taxi"))
        // Without success or trip, the cancel push still targets the trip details.
        assertEquals(TripDetailsActivity::class.java.name, push("topic" to "tripCanceled", "tripId" to "t1"))
        // The cancellation is also flagged on MapTrackingLiveData.
        assertTrue(MapTrackingLiveData.instance.value!!.canceled)
        // A refused cancel with a previousStatus in the trip targets the trips list and sends
        // tripCancelingFailed.
        assertEquals(TripsActivity::class.java.name, push("topic" to "tripCanceled", "success" to "false", "tripId" to "t1",
            "trip" to """{"previousStatus":"50"}"""))
        assertEquals(listOf("tripCancelingFailed"), actions())

        // tripUpdated and the payment topics
        assertEquals(TripsActivity::class.java.name, push("topic" to "tripUpdated", "success" to "true", "tripId" to "t1"))
        assertEquals(listOf("tripUpdated"), actions())
        assertNull(push("topic" to "tripUpdated", "success" to "false"))
        assertEquals(listOf("tripUpdatingFailed"), actions())
        // Each list holds the success action first and the failure action second; take(1) and
        // drop(1) split them for the two pushes, and neither case posts a notification.
        listOf("creditCardRegistrationSuccess" to listOf("AddingCCSucceed", "AddingCCFailed"), "paycometPaymentSuccess" to
            listOf("paycometPayment", "paycometPaymentFailed"), "creditCardConfiguration" to listOf("ccConfig", "addingCCFailed")).forEach { (topic, outcomes) ->
            assertNull(push("topic" to topic, "success" to "true", "message" to "secret"))
            assertEquals(outcomes.take(1), actions())
            assertNull(push("topic" to topic, "success" to "false"))
            assertEquals(outcomes.drop(1), actions())
        }
        // Pushed once more so that broadcasts holds only the configuration success intent checked
        // next.
        push("topic" to "creditCardConfiguration", "success" to "true", "message" to "secret")
        // A successful configuration forwards the message field in the broadcast's bundle under
        // encryptedConfigMsg.
        assertEquals("secret", broadcasts[0].getBundleExtra("bundle")!!.getString("encryptedConfigMsg"))
    }

    companion object {
        /**
         * A non-null marker, so that a notification without a target can be told apart from no
         * notification (null).
         */
        const val NONE = "no target"
    }
}
