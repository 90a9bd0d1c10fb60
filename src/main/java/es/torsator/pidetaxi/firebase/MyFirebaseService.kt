/*
 * Turns incoming Firebase Cloud Messaging data messages into app-side effects chosen by their
 * "topic" field: live-data updates for the radar and the map, local broadcasts for screens, and
 * system notifications that open a target activity. onMessageReceived reads "success" and the
 * topic, picks an action name and prepares an intent for each topic, then sends one local
 * broadcast at the end if an action was set. Trip status pushes and cancel failures go through
 * checkTripStatusThenNavigate, which picks the title, body and target screen from a numeric
 * status, may record finished or unpaid trips in LocalStorage, and forwards the tracking payload
 * as its own broadcast. Every notification is posted by sendNotification with an id of
 * NOTIFICATION_ID_SERVICE_STATUS plus the character sum of the trip id, so later pushes for the
 * same trip replace earlier ones. A new token triggers registration again through
 * RegisterFCMPresenter.
 */
package es.torsator.pidetaxi.firebase

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.application.PideTaxiApp
import es.torsator.pidetaxi.entities.Vehicle
import es.torsator.pidetaxi.entities.TrackingInfo
import es.torsator.pidetaxi.entities.TrackingPushMessage
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.entities.TripDetails
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMContract
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMPresenter
import es.torsator.pidetaxi.screens.arrival.ArrivalActivity
import es.torsator.pidetaxi.screens.location.MapData
import es.torsator.pidetaxi.screens.location.MapTrackingLiveData
import es.torsator.pidetaxi.screens.main.radar.RadarLiveData
import es.torsator.pidetaxi.screens.pay.PayActivity
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.screens.trips.details.TripDetailsActivity
import es.torsator.pidetaxi.screens.trips.listing.host.TripsActivity
import es.torsator.pidetaxi.screens.trips.utils.TripStatus
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.ErrorCode

/**
 * Serves as the RegisterFCMContract.View handed to RegisterFCMPresenter; apart from the two lazy
 * live-data holders it keeps no state between messages.
 */
class MyFirebaseService: FirebaseMessagingService(), RegisterFCMContract.View {

    /**
     * The same channel id is used for the channel created on Android O and later and for both
     * builders, so every notification from this service lands on one channel.
     */
    val ANDROID_CHANNEL_ID = "es.torsator.pidetaxi.ANDROID"
    val ANDROID_CHANNEL_NAME = "ANDROID CHANNEL"

    /**
     * Both holders are singletons fetched on first use; radar pushes feed radarLiveData, while
     * trip status and cancel pushes feed mapLiveData.
     */
    private val mapLiveData by lazy { MapTrackingLiveData.instance }
    private val radarLiveData by lazy { RadarLiveData.instance }

    /**
     * Local state per message: action stays null unless a topic branch sets it, intentToSend
     * carries the extras for the success broadcast, and newIntent is assigned only in the
     * immediate and scheduled booking cases before it reaches sendNotification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        // toBoolean gives true only for "true" in any letter case, so "1" or "yes" become false; a
        // missing key gives null, which every branch treats like success because they test against
        // false.
        val success = data["success"]?.toBoolean()
        val messageTopic = data["topic"]
        var action: String? = null
        var intentToSend = Intent()
        var newIntent: Intent? = null

        // A missing or unknown topic matches no branch, leaves action null, and so sends nothing;
        // only the log line runs.
        messageTopic?.also { topic ->
            when(topic) {
                TOPIC_RADAR_VEHICLES -> {

                    val vehicles = data["vehicles"]
                    // The TypeToken keeps the generic List<Vehicle> type so Gson builds Vehicle
                    // objects instead of raw maps.
                    val listType = object : TypeToken<List<Vehicle>>() {}.type
                    val radarVehicles = Gson().fromJson<List<Vehicle>>(vehicles, listType)

                    // Radar pushes set no action, so they produce no broadcast and no
                    // notification.
                    radarLiveData.update(radarVehicles)
                }
                TOPIC_TRIP_UPDATED -> {

                    // Success, or a missing flag, posts a notification that opens the scheduled
                    // trips list and broadcasts tripUpdated with the trip id; failure only
                    // broadcasts a bare tripUpdatingFailed.
                    if(success != false) {

                        action = "es.torsator.pidetaxi.tripUpdated"
                        intentToSend = Intent("es.torsator.pidetaxi.tripUpdated")

                        val tripId = data["tripId"]
                        intentToSend.putExtra("tripId", tripId)

                        // The trip id goes out twice, as a plain extra and inside a "bundle"
                        // extra, the same layout the other intents in this file use.
                        val bundle = Bundle()
                        bundle.putString("tripId", tripId)
                        intentToSend.putExtra("bundle", bundle)

                        val title = resources.getString(R.string.notification_updated_scheduled_trip)
                        val body = resources.getString(R.string.notification_updated_scheduled_trip)

                        // goToScheduled builds its own intent for the scheduled tab of
                        // TripsActivity from data["tripId"].
                        goToScheduled(data, newIntent, title, body)


                    } else {

                        action = "es.torsator.pidetaxi.tripUpdatingFailed"
                        intentToSend = Intent("es.torsator.pidetaxi.tripUpdatingFailed")

                    }
                }
                TOPIC_TRIP_CANCELED -> {

                    // For a cancel failure, the failure broadcast below is sent whatever happens;
                    // a notification is added only when the push carries "trip" and its previous
                    // status matches one of the listed states.
                    if (success == false) {

                        if (data.containsKey("trip")) {
                            var previousStatus: Int? = null
                            val tripString = data["trip"] as String
                            // data["trip"] is known to be present because of the containsKey
                            // check; a non-numeric previousStatus turns into null through
                            // toIntOrNull, matches neither branch, and leaves only the broadcast.
                            val tripDetails: TripDetails = Gson().fromJson(tripString, TripDetails::class.java)

                            tripDetails.previousStatus?.let {
                                previousStatus = it.toIntOrNull()
                            }

                            // A trip that was booked for later sends the user to the scheduled
                            // list. Active or finished states use checkTripStatusThenNavigate with
                            // its defaults, which mark the call as a cancel failure, so the title
                            // says the trip could not be canceled and a notification is always
                            // posted.
                            if(previousStatus == TripStatus.BOOKED.status) { //Scheduled

                                goToScheduled(data, newIntent, "Couldn't be canceled", "Your scheduled trip couldn't be canceled")

                            }else if(previousStatus == TripStatus.SEARCHING_FOR_TAXI.status ||
                                previousStatus == TripStatus.TAXI_SENT.status ||
                                previousStatus == TripStatus.TAXI_ON_WAY.status ||
                                previousStatus == TripStatus.TAXI_ARRIVED.status ||
                                previousStatus == TripStatus.ON_BOARD.status ||
                                previousStatus == TripStatus.FINALIZED.status){

                                // trackingPushMessage is null, so no tracking broadcast follows
                                // and no last-trip data is saved, even for FINALIZED; with no
                                // tracking info, a FINALIZED previous status opens
                                // ArrivalActivity.
                                checkTripStatusThenNavigate(data, previousStatus, newIntent, null)

                            }
                        }

                        // Because success is false here, the final block sends a fresh
                        // Intent(action) instead of this one, so extras placed on this intent
                        // would not reach receivers.
                        action = "es.torsator.pidetaxi.tripCancelingFailed"
                        intentToSend = Intent("es.torsator.pidetaxi.tripCancelingFailed")

                    } else {

                        // A successful or unflagged cancel clears the trip on the map, posts a
                        // notification that opens the trip details screen, and broadcasts
                        // tripCanceled with the trip id.
                        action = "es.torsator.pidetaxi.tripCanceled"
                        intentToSend = Intent("es.torsator.pidetaxi.tripCanceled")

                        val tripId = data["tripId"]
                        intentToSend.putExtra("tripId", tripId)

                        val bundle = Bundle()
                        bundle.putString("tripId", tripId)
                        intentToSend.putExtra("bundle", bundle)

                        // Map observers get a message that carries only the trip id, with the
                        // second MapData argument true, whereas status updates pass false.
                        mapLiveData.update(MapData(TrackingPushMessage().apply { this.tripId = tripId }, true))

                        val tripString = data["trip"]
                        // Gson returns null for a missing "trip" string, so trip is nullable, and
                        // the generic body is used when the trip or its cancellationReason is
                        // absent.
                        val trip = Gson().fromJson<Trip?>(tripString, object : TypeToken<Trip>() {}.type)

                        // Notification id is derived from the sum of the trip id's characters
                        var sum = 0
                        tripId?.let {
                            for(char in tripId){
                                sum += char.toInt()
                            }
                        }
                        // Worked example: tripId "a1" gives 97 + 49 = 146, so id is 100000146. Ids
                        // whose characters add up to the same total, such as "a1" and "1a", share
                        // one notification slot, and a null tripId gives the base value alone.
                        val id = NOTIFICATION_ID_SERVICE_STATUS + sum

                        val title = resources.getString(R.string.notification_trip_canceled_message)

                        var body = ""
                        trip?.cancellationReason?.let{
                            // The reason is appended straight after the resource text, so any
                            // separator has to be part of that string.
                            body = resources.getString(R.string.notification_trip_canceled_body_with_reason) + it
                        } ?: run {
                            body = resources.getString(R.string.notification_trip_canceled_body)
                        }

                        // The details screen gets the trip id both as a plain extra and inside
                        // "bundle".
                        val tripsIntent = Intent(this, TripDetailsActivity::class.java)
                        val tripBundle = Bundle()
                        tripBundle.putString("tripId", tripId)
                        tripsIntent.putExtra("tripId", tripId)
                        tripsIntent.putExtra("bundle", tripBundle)

                        // Auto-cancel removes the notification when it is tapped; PRIORITY_HIGH
                        // matters only below Android O, where sendNotification sets it on the
                        // builder.
                        sendNotification(title, body, id, tripsIntent, NotificationCompat.PRIORITY_HIGH, true)
                    }
                }
                // The card registration result produces only a broadcast; both branches set an
                // action, so the final block always sends one for this topic.
                TOPIC_CC_PAYCOMET -> {

                    if(success != false) {

                        action = "es.torsator.pidetaxi.AddingCCSucceed"
                        intentToSend = Intent("es.torsator.pidetaxi.AddingCCSucceed")

                    } else {

                        action = "es.torsator.pidetaxi.AddingCCFailed"
                        intentToSend = Intent("es.torsator.pidetaxi.AddingCCFailed")

                    }
                }
                TOPIC_PAYCOMET_SUCCESS -> {

                    if(success != false) {

                        action = "es.torsator.pidetaxi.paycometPayment"
                        intentToSend = Intent("es.torsator.pidetaxi.paycometPayment")

                    } else {

                        action = "es.torsator.pidetaxi.paycometPaymentFailed"
                        intentToSend = Intent("es.torsator.pidetaxi.paycometPaymentFailed")

                    }
                }
                TOPIC_CC_CONFIGURATION -> {

                    if(success != false){

                        // The "message" value is passed on unread as "encryptedConfigMsg" inside
                        // the bundle; this service does not interpret it.
                        val encryptedConfigMsg = data["message"]

                        action = "es.torsator.pidetaxi.ccConfig"
                        intentToSend = Intent("es.torsator.pidetaxi.ccConfig")

                        val bundle = Bundle()
                        bundle.putString("encryptedConfigMsg", encryptedConfigMsg)
                        intentToSend.putExtra("bundle", bundle)

                    } else {

                        action = "es.torsator.pidetaxi.addingCCFailed"
                        intentToSend = Intent("es.torsator.pidetaxi.addingCCFailed")

                    }
                }
                TOPIC_TRIP_BOOKED -> {

                    // A missing "success" goes to the succeeded branch.
                    if(success == false) {

                        if(data.containsKey("errorCode")){
                            // The code is parsed to an Int to compare with the ErrorCode
                            // constants; any code other than the five listed falls back to the
                            // generic tripBookingFailed action.
                            val errorCode = data["errorCode"]?.toInt()
                            Log.d("MyFirebaseService", "> errorCode - $errorCode ")
                            action = when(errorCode){
                                ErrorCode.TRIP_VEHICLE_DOESNT_EXIST ->
                                    "es.torsator.pidetaxi.tripBookingFailedVehicleDoesntExist"
                                ErrorCode.TRIP_VEHICLE_BUSY ->
                                    "es.torsator.pidetaxi.tripBookingFailedVehicleBusy"
                                ErrorCode.TRIP_DESTINATION_MANDATORY ->
                                    "es.torsator.pidetaxi.tripBookingFailedDestinationMandatory"
                                ErrorCode.TRIP_SCHEDULED_BOOKED_FAILED ->
                                    "es.torsator.pidetaxi.tripScheduledBookedFailed"
                                ErrorCode.TRIP_USER_BLOCKED ->
                                    "es.torsator.pidetaxi.tripBookingFailedUserBlocked"
                                else -> "es.torsator.pidetaxi.tripBookingFailed"
                            }
                        } else {

                            action = "es.torsator.pidetaxi.tripBookingFailed"

                        }

                        // Failure intents carry no extras, and the final block sends a fresh
                        // Intent(action) for them anyway.
                        intentToSend = Intent(action)

                    } else {

                        // The success path, which also covers a missing flag, broadcasts
                        // tripBookingSucceed and always posts a notification for the booking.
                        action = "es.torsator.pidetaxi.tripBookingSucceed"
                        intentToSend = Intent("es.torsator.pidetaxi.tripBookingSucceed")

                        val tripId = data["tripId"]

                        var sum = 0
                        tripId?.let {
                            for(char in tripId){
                                sum += char.toInt()
                            }
                        }
                        val bundle = Bundle()
                        val id = NOTIFICATION_ID_SERVICE_STATUS + sum

                        var title: String = ""
                        var body: String = ""
                        // Worked cases: "0" is TRIP_TYPE_IMMEDIATE and targets TrackingActivity;
                        // "1" is TRIP_TYPE_SCHEDULED and targets the scheduled tab of
                        // TripsActivity; a missing key gives null and matches neither.
                        val bookingType = data["bookingType"]?.toInt()

                        // Any other bookingType leaves title and body empty and newIntent null:
                        // the notification is still posted, without a target screen.
                        when(bookingType){
                            TRIP_TYPE_IMMEDIATE -> {

                                intentToSend.putExtra("bookingType", TRIP_TYPE_IMMEDIATE)
                                bundle.putInt("bookingType", TRIP_TYPE_IMMEDIATE)

                                title = resources.getString(R.string.notification_booked_successfully_message)
                                body = resources.getString(R.string.notification_booked_successfully_body)

                                newIntent = Intent(this, TrackingActivity::class.java)
                                newIntent!!.putExtra("tripId", tripId)
                                newIntent!!.putExtra("tripBooked", true)

                            }
                            TRIP_TYPE_SCHEDULED -> {

                                intentToSend.putExtra("bookingType", TRIP_TYPE_SCHEDULED)
                                bundle.putInt("bookingType", TRIP_TYPE_SCHEDULED)

                                // Scheduled bookings set only a title, and the body stays empty.
                                title = resources.getString(R.string.notification_scheduled_successfully_message)

                                newIntent = Intent(this, TripsActivity::class.java)
                                newIntent!!.putExtra("tripId", tripId)
                                newIntent!!.putExtra("tripUpdated", true)
                                newIntent!!.putExtra("fragmentPosition", TripsActivity.SCHEDULE_FRAGMENT)

                            }
                        }

                        // The bundle is attached after the when, so it holds bookingType only when
                        // one of the two types matched.
                        intentToSend.putExtra("bundle", bundle)

                        // When newIntent is null, sendNotification skips setContentIntent, so
                        // tapping the notification opens nothing.
                        sendNotification(title, body, id, newIntent, NotificationCompat.PRIORITY_DEFAULT, true)
                    }
                }
                // Status updates set no action, so the final block sends nothing for them;
                // listeners learn of the new state from mapLiveData and from the tripPushMessage
                // broadcast sent by checkTripStatusThenNavigate. Failed status pushes are dropped.
                TOPIC_TRIP_STATUS_UPDATED -> {

                    if(success != false){

                        var trackingInfo: TrackingInfo? = null

                        val tripId = data["tripId"]

                        // Without "trackingInfo" the message still carries the trip id, statusId
                        // becomes null, and checkTripStatusThenNavigate uses the pending title and
                        // the tracking screen but posts no notification.
                        if(data.containsKey("trackingInfo")){
                            val trackingInfoString = data["trackingInfo"]
                            trackingInfo =  Gson().fromJson(trackingInfoString, TrackingInfo::class.java)
                        }

                        val trackingPushMessage = TrackingPushMessage().apply {
                            this.tripId = tripId
                            this.trackingInfo = trackingInfo
                        }
                        mapLiveData.update(MapData(trackingPushMessage, false))

                        var tripStatus = trackingInfo?.status
                        val statusId = tripStatus?.toIntOrNull()

                        // The call sets autoCancel to true and marks it as a plain status update;
                        // trackingInfo goes both inside the message and as tripTrackingInfo, which
                        // the FINALIZED branch reads for payment and driver data.
                        checkTripStatusThenNavigate(data, statusId, newIntent, trackingPushMessage, true, false, trackingInfo)
                    }
                }
            }
        }

        action?.let {
            // A missing "success" counts as success, as in the branches above. On success the
            // prepared intent with its extras is sent; on failure only a bare intent with the
            // action name goes out.
            (success != false).let {
                if(it) {
                    LocalBroadcastManager.getInstance(PideTaxiApp.context).sendBroadcast(intentToSend)
                } else {
                    LocalBroadcastManager.getInstance(PideTaxiApp.context).sendBroadcast(Intent(action))
                }
            }
        }

        Log.v("messageTopicmessageTop","messageTopic   ->   $messageTopic")
    }

    /**
     * Posts a default-priority, auto-cancelling notification that opens the scheduled tab of
     * TripsActivity, using the same character-sum id as the other notifications for that trip.
     */
    private fun goToScheduled(data: MutableMap<String, String>, notifyIntent: Intent?, title: String, body: String) {

        val tripId = data["tripId"]

        var sum = 0
        tripId?.let {
            for(char in tripId){
                sum += char.toInt()
            }
        }
        val id = NOTIFICATION_ID_SERVICE_STATUS + sum
        val newIntent = Intent(this, TripsActivity::class.java)

        newIntent.putExtra("tripId", tripId)
        newIntent.putExtra("tripUpdated", true)
        newIntent.putExtra("fragmentPosition", TripsActivity.SCHEDULE_FRAGMENT)

        sendNotification(title, body, id, newIntent, NotificationCompat.PRIORITY_DEFAULT, true)
    }

    /**
     * Chooses the title, body and target screen from a numeric trip status and posts a
     * max-priority notification when the case calls for one. Status pushes pass a tracking message
     * and a false canceled-failure flag; cancel failures pass no message and keep the defaults.
     */
    private fun checkTripStatusThenNavigate(data: MutableMap<String, String>,
                                            tripStatus: Int?,
                                            newIntent: Intent?,
                                            trackingPushMessage: TrackingPushMessage?,
                                            autoCancel: Boolean = false,
                                            notificationTypeIsCanceledFailure: Boolean = true,
                                            tripTrackingInfo: TrackingInfo? = null
    ) {

        var body = ""
        var intent: Intent
        val tripId = data["tripId"]

        val tripJson = data["trip"]
        // The parsed trip is used only for its cancellationReason in the canceled branch; a
        // missing key gives null.
        val trip: Trip? = Gson().fromJson(tripJson, object : TypeToken<Trip>() {}.type)

        // Title order: a null status gives the pending text; otherwise a cancel failure gets its
        // fixed message and a status update gets the TripStatus string for that value. The
        // canceled states overwrite this below.
        var title: String = tripStatus?.let {
            if(notificationTypeIsCanceledFailure)
                resources.getString(R.string.msg_trip_could_not_be_canceled)
            else
                resources.getString(TripStatus.getStringResValue(it))
        } ?: run {
            resources.getString(R.string.trip_status_pending)
        }

        val trackingInfo = trackingPushMessage?.trackingInfo
        val taxiData = trackingInfo?.taxiData

        // taxiData comes only from the tracking message, so cancel-failure calls never name a
        // vehicle; the body needs both the description and the plate and otherwise stays empty
        // unless a branch below sets it.
        taxiData?.let {
            body = if(it.vehicleDescription != null && it.vehiclePlateNumber != null)
                String.format(getString(R.string.notification_body), it.vehicleDescription, it.vehiclePlateNumber)
            else
                ""
        }

        // The sum is added first and the offset afterwards, which gives the same id as
        // onMessageReceived and goToScheduled build for the trip, so this notification replaces
        // theirs.
        var id: Int = 0
        tripId?.let {
            for(char in tripId) id += char.toInt()
        }
        id += NOTIFICATION_ID_SERVICE_STATUS

        // The three canceled states open trip details, FINALIZED opens the arrival or payment
        // screen, and every other value, null included, opens TrackingActivity.
        when(tripStatus) {
            TripStatus.CANCELED.status,
            TripStatus.DISPATCHER_CANCELED.status,
            TripStatus.INTEGRATIONERROR.status -> {

                title = resources.getString(R.string.notification_trip_canceled_message)

                trip?.cancellationReason?.let{
                    body = resources.getString(R.string.notification_trip_canceled_body_with_reason) + it
                } ?: run {
                    body = resources.getString(R.string.notification_trip_canceled_body)
                }

                intent = Intent(this, TripDetailsActivity::class.java)

            } TripStatus.FINALIZED.status -> {
                body = resources.getString(R.string.notification_finalize_body)
                // The finished trip is offered for rating at the next start until it is rated or skipped.
                if (trackingPushMessage != null) tripId?.let {
                    LocalStorage.saveLastTripId(it)
                    LocalStorage.saveLastDriverName(tripTrackingInfo?.taxiData?.taxiDriverName ?: "")
                    LocalStorage.setLastTripNotRated(true)
                }
                // Unpaid card and PayPal trips are stored as unpaid before the target screen is chosen.
                // The tripNeedsToBePaid broadcast is sent even when paid is true.
                if(tripTrackingInfo?.paymentMethod == PaymentType.CREDIT_CARD.type ||
                    tripTrackingInfo?.paymentMethod == PaymentType.PAY_PAL.type
                ) {
                    // tripId is set on the same TrackingInfo object that was passed in, so both
                    // the stored unpaid entry and the tracking message carry it.
                    var tripInfoToSave = tripTrackingInfo

                    tripInfoToSave?.tripId = tripId
                    if (tripTrackingInfo.paid != true) LocalStorage.addUnPaidTrip(tripInfoToSave)

                    // Worked cases: paid true opens ArrivalActivity; paid false or null opens
                    // PayActivity, and the trip was stored as unpaid just above.
                    intent = if(tripTrackingInfo.paid != null && tripTrackingInfo.paid!!) {
                        Intent(this, ArrivalActivity::class.java)
                    } else {
                        Intent(this, PayActivity::class.java)
                    }

                    LocalBroadcastManager.getInstance(PideTaxiApp.context).sendBroadcast(
                        Intent("es.torsator.pidetaxi.tripNeedsToBePaid")
                    )
                } else {
                    // Other payment methods, or no tracking info at all, go straight to
                    // ArrivalActivity.
                    intent = Intent(this, ArrivalActivity::class.java)
                }
                // paymentMethod is null when no tracking info was passed, as in cancel failures.
                intent.putExtra("paymentMethod", tripTrackingInfo?.paymentMethod)

            } else -> intent = Intent(this, TrackingActivity::class.java)
        }

        // Every target gets the trip id and tripStatusUpdated, both as plain extras and inside
        // "bundle".
        val tripBundle = Bundle()
        tripBundle.putString("tripId", tripId)
        tripBundle.putBoolean("tripStatusUpdated", true)
        intent.putExtra("bundle", tripBundle)
        intent.putExtra("tripId", tripId)
        intent.putExtra("tripStatusUpdated", true)

        // Without taxi data, only final states or cancel failures are notified
        when{
            tripTrackingInfo?.taxiData != null -> {

                sendNotification(title, body, id, intent, NotificationCompat.PRIORITY_MAX, autoCancel)

            } tripStatus == TripStatus.FINALIZED.status ||
                    tripStatus == TripStatus.CANCELED.status ||
                    tripStatus == TripStatus.DISPATCHER_CANCELED.status ||
                    tripStatus == TripStatus.INTEGRATIONERROR.status -> {

                sendNotification(title, body, id, intent, NotificationCompat.PRIORITY_MAX, autoCancel)

            } notificationTypeIsCanceledFailure -> {

                sendNotification(title, body, id, intent, NotificationCompat.PRIORITY_MAX, autoCancel)

            }
        }

        // Only status pushes pass a message, so cancel failures never send tripPushMessage; it
        // goes out whether or not a notification was posted.
        trackingPushMessage?.let {
            sendBroadcastWithTrip(it)
        }
    }


    /**
     * Serializes the whole TrackingPushMessage to JSON under "trackingPushMessage" in a "bundle"
     * extra, so a receiver rebuilds it with Gson.
     */
    private fun sendBroadcastWithTrip(trackingPushMessage: TrackingPushMessage) {

        val intentToBroadcast = Intent("es.torsator.pidetaxi.tripPushMessage")
        val bundle = Bundle().apply { this.putString("trackingPushMessage", Gson().toJson(trackingPushMessage)) }
        intentToBroadcast.putExtra("bundle", bundle)

        LocalBroadcastManager.getInstance(PideTaxiApp.context).sendBroadcast(intentToBroadcast)
    }

    override fun onRegisterFCMSuccess() {}

    /**
     * Each token refresh registers again; the view callback onRegisterFCMSuccess is empty.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        registerClientForFCM()
    }

    private fun registerClientForFCM() {
        // A new presenter is created for each registration and has this service attached as its
        // view before the request is made.
        val presenter = RegisterFCMPresenter()
        presenter.attachView(this)
        presenter.registerClientForFCM(this)
    }

    /**
     * Posts the notification under id, replacing any notification already shown with that id. A
     * null intent means no tap action, and priority, sound, vibration and lights are set on the
     * builder only below Android O.
     */
    private fun sendNotification(title: String,
                                 msg: String,
                                 id: Int,
                                 intent: Intent?,
                                 priority: Int,
                                 autoCancel: Boolean) {

        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationBuilder = NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // On Android O and later the channel is created on every call; creating a channel whose id
        // already exists keeps the importance, sound and vibration it was first created with, and
        // the unused notificationBuilder is replaced by a fresh builder.
        val builder: NotificationCompat.Builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val NOTIFICATION_CHANNEL_ID = ANDROID_CHANNEL_ID
                val mChannel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
                mChannel.description = "Takasi  notification"
                mChannel.enableLights(true)
                mChannel.lightColor = Color.RED
                // The pattern lists alternating off and on times in milliseconds: 0 wait, 1000 on,
                // 500 off, 1000 on.
                mChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                mChannel.enableVibration(true)
                mChannel.setSound(soundUri,AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build())
                mNotificationManager.createNotificationChannel(mChannel)
                NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            } else {
                notificationBuilder.setPriority(priority)
                notificationBuilder.setSound(soundUri)
                notificationBuilder.setVibrate(longArrayOf(500, 500, 500,500, 500, 500,500, 500, 500))
                notificationBuilder.setLights(0xFFFFFF, 1000, 1000)

                notificationBuilder
            }
        // The launcher icon is decoded on every call to serve as the large icon.
        val iconBitMap = BitmapFactory.decodeResource(this.resources,
            R.mipmap.ic_launcher)

        builder.setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(iconBitMap)
            .setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle())
            .setContentText(msg)

        if(autoCancel) builder.setAutoCancel(true)

        // The request code is the notification id, and FLAG_UPDATE_CURRENT makes a later
        // notification for the same trip and target activity update the extras of the existing
        // PendingIntent instead of adding a second one.
        if (intent != null) builder
            .setContentIntent(PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT))

        // notify with an id that is already showing updates that notification in place.
        mNotificationManager.notify(id, builder.build())

    }

    /**
     * Returns the class name of the top activity of the current task
     */
    fun getTopActivityClassName(): String? {
        // getRunningTasks(1) returns at most one task, and since Android 5.0 only the caller's own
        // tasks; reading index 0 needs that list to be non-empty.
        val activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskInfo = activityManager.getRunningTasks(1)
        Log.d("topActivity", "CURRENT Activity ::" + taskInfo[0].topActivity?.className)

        return taskInfo[0].topActivity?.className
    }

    companion object {

        /**
         * Trip notifications add their character sum to NOTIFICATION_ID_SERVICE_STATUS, so their
         * ids sit just above 100000000.
         */
        const val NOTIFICATION_ID_SERVICE_STATUS = 100000000
        const val NOTIFICATION_ID_TAXI_APPROXIMATE = 200000000
        const val NOTIFICATION_ID_PAYMENT = 300000000

        /**
         * Compared with the parsed "bookingType" value of tripBooked pushes.
         */
        const val TRIP_TYPE_IMMEDIATE = 0
        const val TRIP_TYPE_SCHEDULED = 1

        /**
         * Each value must match the "topic" string the sender puts in the data message, or the
         * message falls through every branch.
         */
        const val TOPIC_RADAR_VEHICLES = "radarVehicles"
        const val TOPIC_TRIP_STATUS_UPDATED = "tripStatusUpdated"

        const val TOPIC_CC_PAYCOMET = "creditCardRegistrationSuccess"
        const val TOPIC_CC_CONFIGURATION = "creditCardConfiguration"
        const val TOPIC_TRIP_BOOKED = "tripBooked"
        const val TOPIC_TRIP_UPDATED = "tripUpdated"
        const val TOPIC_TRIP_CANCELED = "tripCanceled"
        const val TOPIC_PAYCOMET_SUCCESS = "paycometPaymentSuccess"

    }
}
