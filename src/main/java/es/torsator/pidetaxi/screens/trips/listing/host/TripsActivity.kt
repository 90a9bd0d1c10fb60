/*
 * Shows the user's trips in a three-tab pager (in progress, scheduled, history) and keeps those
 * lists current from local broadcasts while the screen is in the foreground. TripReceiver decodes
 * each broadcast's tracking message from JSON and hands it to findTrip. findTrip looks the trip up
 * in the scheduled and in-progress adapters. A known trip is moved between lists or updated in
 * place according to its new status. An unknown trip makes the matching fragment reload from page
 * 0. Every fragment then re-checks its list size.
 */
package es.torsator.pidetaxi.screens.trips.listing.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.TrackingPushMessage
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.main.utils.TripRequestType
import es.torsator.pidetaxi.screens.trips.utils.TripStatus
import kotlinx.android.synthetic.main.activity_trips.*

class TripsActivity : BaseActivity<TripsActivityContract.View, TripsActivityPresenter>(), TripsActivityContract.View {

    // One receiver instance, so that onPause unregisters the same object that onResume registered.
    private val tripReceiver = TripReceiver()
    override var mPresenter: TripsActivityPresenter = TripsActivityPresenter()
    private lateinit var tripsPagerAdapter: TripsPagerAdapter
    // Pager page to show. It comes from KEY_PAGER_POSITION in the launch or new intent and
    // defaults to the in-progress page.
    var position = IN_PROGRESS_FRAGMENT
    override var toolbarType: ToolbarType = ToolbarType.NORMAL

    override fun getContentLayout() = R.layout.activity_trips

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter must be attached before currentItem is set below. A missing key makes
        // Bundle.getInt return 0, which is IN_PROGRESS_FRAGMENT.
        initView()
        intent.extras?.let { bundle ->
            position = bundle.getInt(KEY_PAGER_POSITION)
        }
        tripsViewPager.currentItem = position
    }

    override fun onResume() {
        super.onResume()
        // Registered only between onResume and onPause. LocalBroadcastManager does not queue
        // broadcasts, so anything sent while the screen is paused never reaches the lists.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        tripReceiver, IntentFilter().apply {
                    addAction("es.torsator.pidetaxi.tripPushMessage")
                    addAction("es.torsator.pidetaxi.tripBookingSucceed")
                    addAction("es.torsator.pidetaxi.tripCanceled")
                }
                )
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tripReceiver)
    }

    private fun initView() {
        setToolbarTitle(R.string.trips)
        tripsPagerAdapter = TripsPagerAdapter(supportFragmentManager, this)
        tabLayout.setupWithViewPager(tripsViewPager)
        // With three pages, a limit of 2 keeps every page's fragment alive whichever tab is
        // showing, so findTrip can reach all three adapters.
        tripsViewPager.offscreenPageLimit = 2
        tripsViewPager.adapter = tripsPagerAdapter
    }

    // The same tripId is searched in both the scheduled and the in-progress list, and each match
    // is handled separately. Only a miss in both lists falls through to a reload. Adapters that do
    // not exist yet read as null, so that trip counts as not found.
    private fun findTrip(
            trackingPushMessage: TrackingPushMessage?,
            tripId: String?,
            bookingType: Int?,
            action: String?
    ) {
        val scheduledTripsList =
                tripsPagerAdapter.scheduledTripsFragment.scheduledTripsAdapter?.trips
        val progressTripsList =
                tripsPagerAdapter.inProgressTripsFragment.inProgressTripsAdapter?.trips

        val tripScheduled = scheduledTripsList?.firstOrNull { trip -> trip.id == tripId }
        val tripProgress = progressTripsList?.firstOrNull { trip -> trip.id == tripId }

        tripScheduled?.let { trip ->
            actionWhenTripIsInScheduledList(trackingPushMessage, action, trip)
        }

        tripProgress?.let { trip ->
            actionWhenTripIsInProgressList(trackingPushMessage, action, trip)
        }

        if (tripProgress == null && tripScheduled == null) {
            actionWhenTripDoesntExist(trackingPushMessage, bookingType)
        }

        // Runs after every event, found or not, so each tab can refresh its empty-list state after
        // trips have been moved.
        tripsPagerAdapter.inProgressTripsFragment.checkTripsListSize()
        tripsPagerAdapter.scheduledTripsFragment.checkTripsListSize()
        tripsPagerAdapter.historyTripsFragment.checkTripsListSize()
    }

    // Unknown trip: reload the list that matches its status or booking type
    private fun actionWhenTripDoesntExist(
            trackingPushMessage: TrackingPushMessage?,
            bookingType: Int?
    ) {
        if (trackingPushMessage?.trackingInfo != null) {
            // Statuses outside the three groups below reload nothing. Without trackingInfo, only
            // the booking type decides which list reloads.
            val tripStatus = trackingPushMessage.trackingInfo?.status?.toInt()
            if (tripStatus == TripStatus.BOOKED.status) {
                tripsPagerAdapter.scheduledTripsFragment.run {
                    pageNumber = 0; getTrips()
                }
            } else if (tripStatus == TripStatus.CANCELED.status
                    || tripStatus == TripStatus.FINALIZED.status
                    || tripStatus == TripStatus.DISPATCHER_CANCELED.status
                    || tripStatus == TripStatus.INTEGRATIONERROR.status
            ) {
                tripsPagerAdapter.historyTripsFragment.run {
                    pageNumber = 0; getTrips()
                }
            } else if (tripStatus == TripStatus.PENDING.status
                    || tripStatus == TripStatus.SEARCHING_FOR_TAXI.status
                    || tripStatus == TripStatus.TAXI_ON_WAY.status
                    || tripStatus == TripStatus.TAXI_SENT.status
                    || tripStatus == TripStatus.TAXI_ARRIVED.status
                    || tripStatus == TripStatus.CLIENT_DID_NOT_SHOW_UP.status
                    || tripStatus == TripStatus.ON_BOARD.status
            ) {
                tripsPagerAdapter.inProgressTripsFragment.run {
                    pageNumber = 0; getTrips()
                }
            }
        } else {
            // This branch is reached for cancel broadcasts too, where bookingType is null. In that
            // case neither test matches and no list is reloaded.
            if (bookingType == TripRequestType.NOW.value) {
                tripsPagerAdapter.inProgressTripsFragment.run {
                    pageNumber = 0; getTrips()
                }
            } else if (bookingType == TripRequestType.SCHEDULED.value) {
                tripsPagerAdapter.scheduledTripsFragment.run {
                    pageNumber = 0; getTrips()
                }
            }
        }
    }

    // Decides where a scheduled trip goes. A trip that has started moves to the front of the
    // in-progress list. A cancel or an ended status moves it to history. A BOOKED status leaves it
    // where it is.
    private fun actionWhenTripIsInScheduledList(
            trackingPushMessage: TrackingPushMessage?,
            action: String?,
            trip: Trip
    ) {
        var tripStatus: Int?
        val ended = trackingPushMessage?.trackingInfo?.status?.toIntOrNull() in
                listOf(TripStatus.FINALIZED.status, TripStatus.CANCELED.status, TripStatus.DISPATCHER_CANCELED.status, TripStatus.INTEGRATIONERROR.status)
        // Example: a tripBookingSucceed broadcast with no tracking message has a null status,
        // which is not BOOKED. The trip therefore moves to in-progress with a null status.
        if (action != "es.torsator.pidetaxi.tripCanceled" && !ended &&
                trackingPushMessage?.trackingInfo?.status?.toInt() != TripStatus.BOOKED.status
        ) {
            tripStatus = trackingPushMessage?.trackingInfo?.status?.toIntOrNull()
            trip.status = tripStatus
            tripsPagerAdapter.inProgressTripsFragment.inProgressTripsAdapter?.addTripAtFirst(trip)
            tripsPagerAdapter.scheduledTripsFragment.scheduledTripsAdapter?.deleteTrip(trip.id!!)
        } else {
            // Reached when the trip was cancelled, ended, or is still BOOKED. Only the first two
            // move it, so BOOKED leaves the scheduled list unchanged.
            if (action == "es.torsator.pidetaxi.tripCanceled" || ended) {
                tripStatus = trackingPushMessage?.trackingInfo?.status?.toIntOrNull()
                // A cancel enters history as CANCELED; an ended trip keeps the status it ended with.
                trip.status = tripStatus ?: TripStatus.CANCELED.status
                tripsPagerAdapter.historyTripsFragment.historyTripsAdapter?.addTripAtFirst(trip)
                tripsPagerAdapter.scheduledTripsFragment.scheduledTripsAdapter?.deleteTrip(trip.id!!)
            }
        }
    }

    // Ended or cancelled trips move to the front of history and leave the in-progress list.
    // Otherwise the row is updated only when the pushed status differs from the stored one. An
    // equal status does nothing.
    private fun actionWhenTripIsInProgressList(
            trackingPushMessage: TrackingPushMessage?,
            action: String?,
            trip: Trip
    ) {
        var tripStatus: Int?
        when {
            trackingPushMessage?.trackingInfo?.status?.toIntOrNull() == TripStatus.FINALIZED.status
                    || trackingPushMessage?.trackingInfo?.status?.toIntOrNull() == TripStatus.CANCELED.status
                    || trackingPushMessage?.trackingInfo?.status?.toIntOrNull() == TripStatus.DISPATCHER_CANCELED.status
                    || trackingPushMessage?.trackingInfo?.status?.toIntOrNull() == TripStatus.INTEGRATIONERROR.status
                    || action == "es.torsator.pidetaxi.tripCanceled"
            -> {
                tripStatus = trackingPushMessage?.trackingInfo?.status?.toIntOrNull()
                trip.status = tripStatus ?: TripStatus.CANCELED.status
                tripsPagerAdapter.historyTripsFragment.historyTripsAdapter?.addTripAtFirst(trip)
                tripsPagerAdapter.inProgressTripsFragment.inProgressTripsAdapter?.deleteTrip(trip.id!!)
            }
            // A null pushed status also counts as different from a non-null stored status, so it
            // is written to the row as null.
            trackingPushMessage?.trackingInfo?.status?.toIntOrNull() != trip.status -> {
                tripStatus = trackingPushMessage?.trackingInfo?.status?.toIntOrNull()
                trip.status = tripStatus
                tripsPagerAdapter.inProgressTripsFragment.inProgressTripsAdapter?.updateTrip(trip)
            }
        }
    }

    // Handles the activity being relaunched with a target tab. Without the extra, the current page
    // is kept.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            if (it.hasExtra(KEY_PAGER_POSITION)) {
                it.getIntExtra(KEY_PAGER_POSITION, IN_PROGRESS_FRAGMENT).let { value ->
                    position = value
                    tripsViewPager.currentItem = position
                }
            }
        }

    }

    // Inner class so it can call findTrip and showMessage on this activity.
    inner class TripReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Both the JSON and the booking type come from the same getDataResult payload. When
            // the JSON is missing, Gson returns null for it.
            val json = intent?.let { getDataResult(it) }?.getString("trackingPushMessage")
            val bookingType =
                    intent?.let { getDataResult(it) }?.getInt("bookingType")
            val gson = Gson()
            val trackingPushMessage: TrackingPushMessage? =
                    gson.fromJson(json, TrackingPushMessage::class.java)
            if (intent?.action == "es.torsator.pidetaxi.tripPushMessage" || intent?.action == "es.torsator.pidetaxi.tripBookingSucceed") {
                if (trackingPushMessage != null) {
                    findTrip(
                            trackingPushMessage,
                            trackingPushMessage.tripId,
                            bookingType,
                            intent.action
                    )
                } else {
                    // Without a tracking message, the trip id is read from the intent extra. The
                    // event is handled only when a booking type is present.
                    if (bookingType != null) {
                        findTrip(
                                trackingPushMessage,
                                intent.getStringExtra("tripId"),
                                bookingType,
                                intent.action
                        )
                    }
                }
            } else if (intent?.action == "es.torsator.pidetaxi.tripCanceled") {
                showMessage(R.string.msg_trip_has_been_canceled)
                // A cancel carries no tracking message. Known trips are moved to history as
                // CANCELED, and unknown ones trigger no reload.
                findTrip(
                        null,
                        intent.getStringExtra("tripId"),
                        null,
                        intent.action
                )
            }
        }
    }

    // Page indexes used as values for KEY_PAGER_POSITION.
    companion object {
        const val IN_PROGRESS_FRAGMENT = 0
        const val SCHEDULE_FRAGMENT = 1
        const val HISTORY_FRAGMENT = 2
        const val KEY_PAGER_POSITION = "fragmentPosition"
    }
}
