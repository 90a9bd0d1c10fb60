/*
 * Shows the user's scheduled trips as a paged list and lets them reschedule a trip through a date
 * picker and then a time picker, or cancel it. getTrips asks ScheduledTripsPresenter for the next
 * page, and showScheduledTrips receives the reply, recomputes the page count and replaces or
 * extends the adapter's list. A scroll listener calls getTrips again while pages remain. The
 * adapter's action callback stores the chosen trip's id in tripId, which later dialog callbacks
 * read. A local broadcast receiver, live only between onResume and onPause, reloads the list when
 * a trip is updated.
 */
package es.torsator.pidetaxi.screens.trips.listing.scheduled

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BaseFragment
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.base.RecyclerViewScrollListener
import es.torsator.pidetaxi.customcomponents.dialogs.TaxiDatePicker
import es.torsator.pidetaxi.entities.CancelationPolicyResponse
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.modules.canceltrip.CancelTripContract
import es.torsator.pidetaxi.modules.canceltrip.CancelTripPresenter
import es.torsator.pidetaxi.screens.main.utils.TripRequestType
import es.torsator.pidetaxi.screens.trips.utils.TripStatus
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.CancelUtils
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils

import kotlinx.android.synthetic.main.fragment_scheduled_trips.*

import java.util.ArrayList
import java.util.Calendar

/**
 * Acts as the view for two presenters: its own list presenter and a CancelTripPresenter that it
 * creates itself.
 */
class ScheduledTripsFragment : BaseFragment<ScheduledTripsContract.View, ScheduledTripsPresenter>(),
    ScheduledTripsContract.View, CancelTripContract.View {

    companion object {

        private var sharedInstance: ScheduledTripsFragment? = null

        /**
         * Every call after the first returns the same fragment; the second null check inside
         * synchronized keeps two threads racing on the first call from each creating one.
         */
        fun getInstance(): ScheduledTripsFragment {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: ScheduledTripsFragment().also { sharedInstance = it }
            }
        }
    }

    /**
     * Created and attached in onCreate, so any cancel call made before onCreate throws because the
     * property is still uninitialised.
     */
    private lateinit var cancelTripPresenter: CancelTripPresenter

    var scheduledTripsAdapter: ScheduledTripsAdapter? = null
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Holds the last page requested or received; 0 means nothing has loaded yet.
     */
    var pageNumber = 0
    private var totalPages = 0
    /**
     * Stays true from getTrips until showScheduledTrips runs, so the scroll listener does not ask
     * for the same page twice.
     */
    private var isLoadingMoreTrips = false

    /**
     * Set on every adapter action and read later by dialog callbacks, so a second action before
     * the user confirms replaces the trip those dialogs act on.
     */
    private var tripId: String? = null

    override var mPresenter: ScheduledTripsPresenter = ScheduledTripsPresenter()

    override fun getLayout(): Int = R.layout.fragment_scheduled_trips

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cancelTripPresenter = CancelTripPresenter()
        cancelTripPresenter.attachView(this)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("es.torsator.pidetaxi.tripUpdated")
        filter.addAction("es.torsator.pidetaxi.tripUpdatingFailed")
        // Registering here and unregistering in onPause means broadcasts are handled only while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(activity?.baseContext!!)
            .registerReceiver(scheduledTripReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(activity?.baseContext!!)
            .unregisterReceiver(scheduledTripReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * Resets paging so the next request is page 1, which makes showScheduledTrips clear the list
     * instead of appending; the receiver calls this to reload.
     */
    private fun init() {
        pageNumber = 0
        totalPages = 0
        isLoadingMoreTrips = false

        initAdapter()

        getTrips()
    }

    private fun initAdapter() {
        scheduledTripsAdapter = ScheduledTripsAdapter(ArrayList(0), onActionListener)
        linearLayoutManager = LinearLayoutManager(activity)
        scheduledTripsRv.layoutManager = linearLayoutManager
        scheduledTripsRv.adapter = scheduledTripsAdapter

        scheduledTripsRv.addOnScrollListener(object :
            RecyclerViewScrollListener(linearLayoutManager) {

            override fun loadMoreItems() {
                getTrips()
            }

            override fun getTotalPageCount(): Int {
                return totalPages
            }

            override fun isLastPage(): Boolean {
                // For example, after page 3 of 3, 3 >= 3 stops further loading; before the first
                // reply, 0 >= 0 also reports the last page.
                return pageNumber >= totalPages
            }

            override fun isLoading(): Boolean {
                return isLoadingMoreTrips
            }
        })
    }

    fun getTrips() {
        // Incremented before the request, so the first call after init asks for page 1.
        pageNumber++
        isLoadingMoreTrips = true
        mPresenter.getScheduledTrips(pageNumber)
    }

    override fun showScheduledTrips(trips: ListBaseResponse<List<Trip>>) {
        isLoadingMoreTrips = false
        // The page number from the reply replaces the local counter.
        pageNumber = trips.pageNumber
        // Rounds up: totalCount 25 with pageSize 10 gives 25 / 10 = 2 and remainder 5, so
        // totalPages becomes 3.
        totalPages = trips.totalCount / trips.pageSize
        if (trips.totalCount % trips.pageSize > 0) {
            totalPages++
        }

        // Page 1 replaces the list, so a reload shows only fresh data; later pages are appended.
        if (pageNumber > 1) {
            scheduledTripsAdapter?.addTrips(trips.result)
        } else {
            scheduledTripsAdapter?.clearTrips()
            scheduledTripsAdapter?.addTrips(trips.result)
        }

        checkTripsListSize()
    }

    fun checkTripsListSize() {
        // If the adapter or its list is null, the empty-state view is left unchanged.
        scheduledTripsAdapter?.trips?.let {
            if (it.size > 0) {
                layoutEmptyState.visibility = View.GONE
            } else {
                showEmptyStateView()
            }
        }
    }

    override fun showEmptyStateView() {
        layoutEmptyState.visibility = View.VISIBLE
        tvEmptyLabel.setText(R.string.empty_trips_scheduled)
    }

    private val onActionListener = object : OnActionListener<Trip> {

        // Only "actionEdit" and "actionCancel" are handled; any other action string still
        // overwrites tripId. An agreed-price trip goes through the cancellation-policy flow, and
        // null or false gets the plain confirmation.
        override fun onAction(data: Trip, actionType: String) {
            tripId = data.id
            when (actionType) {
                "actionEdit" -> showDateTimePicker()
                "actionCancel" -> {
                    if (data.isAgreedPrice != null && data.isAgreedPrice!!)
                        getCancelationPolicy()
                    else
                        cancelTrip()
                }
            }
        }
    }

    /**
     * The chosen date is written into a Calendar that still holds the current time of day, and
     * openTimePicker then overwrites only the hour and minute.
     */
    private fun showDateTimePicker() {
        val date = Calendar.getInstance()
        val dialog = TaxiDatePicker()
        dialog.setListener(object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                date.set(year, month, dayOfMonth)
                openTimePicker(date)
            }
        })
        fragmentManager?.let {
            dialog.show(it, TaxiDatePicker::class.java.name)
        }
    }

    /**
     * The time picker opens at the current hour and minute in 24-hour mode; seconds and
     * milliseconds in date keep their values from when the Calendar was created.
     */
    fun openTimePicker(date: Calendar) {
        val calendar = Calendar.getInstance()
        val timePickerDialog = TimePickerDialog(
            activity,
            R.style.MyDatePicker,
            object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                    date.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    date.set(Calendar.MINUTE, minute)
                    // Either bound reached exactly is rejected.
                    val scheduleTimeMilliseconds = date.timeInMillis
                    // The trip must be more than 5 minutes and less than 30 days ahead
                    if ((scheduleTimeMilliseconds - Calendar.getInstance().timeInMillis >= Constant.THIRTY_DAYS_IN_MILLISECONDS) or
                        (scheduleTimeMilliseconds - Calendar.getInstance().timeInMillis <= Constant.FIVE_MINUTES_IN_MILLISECONDS)) {
                        // For example, a time 3 minutes ahead gives a difference at or below five
                        // minutes, so the error dialog is shown instead of sending an edit.
                        showScheduleDateErrorDialog()
                    } else {
                        editTrip(scheduleTimeMilliseconds)
                    }
                }
            }, calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE), true
        )
        timePickerDialog.show()
    }

    /**
     * Confirming the error restarts from the date picker, so the user picks both date and time
     * again.
     */
    private fun showScheduleDateErrorDialog() {
        activity?.let { activity ->
            DialogUtils.showDialogWithAction(activity,
                getString(R.string.msg_schedule_within_range), object: ConfirmationDialogListener{
                    override fun onClick() {
                        showDateTimePicker()
                    }
                })
        }
    }

    /**
     * The first dialog only confirms; clicking it requests the policy, whose result arrives in
     * onGettingCancelationPolicySuccess and shows the fee dialog that actually cancels.
     */
    private fun getCancelationPolicy() {
        activity?.let {
            CancelUtils.showCancelationPolicyDialogWithListener(it, object: ConfirmationDialogListener{
                override fun onClick() {
                    tripId?.let {
                        cancelTripPresenter.getCancelationPolicy(it)
                    }
                }
            })
        }
    }

    private fun cancelTrip() {
        context?.let {
            DialogUtils.showConfirmationDialog(it, R.string.msg_are_you_sure_to_cancel_trip,
                R.string.btn_no, R.string.btn_yes, object : ConfirmationDialogListener{
                    override fun onClick() {
                        // The analytics event is logged only after the user confirms. If the
                        // activity is gone, logging is skipped but the cancel request is still
                        // sent.
                        activity?.let {activity ->
                            val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                            AnalyticsUtils.addEventToAnalytics(firebaseAnalytics,
                                FirebaseAnalyticsMethodValue.CANCEL_BOOKED_TRIP_BUTTON_CLICKED.value,
                                FirebaseAnalyticsEventKey.EVENT_TRIP_CANCEL.key)
                        }
                        tripId?.let {
                            cancelTripPresenter.cancelTrip(it)
                        }
                    }
                })
        }
    }

    /**
     * The request sets only the booking type and new date; other fields keep CreateTripRequest's
     * defaults. Nothing is sent if tripId is null.
     */
    private fun editTrip(scheduleTimeMilliseconds: Long) {
        val tripUpdate = CreateTripRequest()
        tripUpdate.bookingType = TripRequestType.SCHEDULED.value
        tripUpdate.bookingDate = scheduleTimeMilliseconds
        tripId?.let {
            mPresenter.editTrip(it, tripUpdate)
        }
    }

    /**
     * Does nothing here; apart from the first load, the list is reloaded only when the tripUpdated
     * broadcast arrives.
     */
    override fun onEditTripSuccess() {
    }

    override fun onEditTripFailed(errorCode: Int) {
        showMessage(BusinessError.getErrorMessage(errorCode))
    }

    override fun onGettingCancelationPolicySuccess(cancelationPolicy: CancelationPolicyResponse) {
        tripId?.let { tripId ->
            activity?.let { activity ->
                CancelUtils.showCancelationPolicyDialogWithFee(cancelationPolicy.currentFee!!, activity, object: ConfirmationDialogListener {
                    override fun onClick() {
                        cancelTripPresenter.cancelTrip(tripId)
                    }
                })
            }
        }
    }

    /**
     * Leaves the list as it is; markTripCanceled is the in-class way to mark a row as canceled.
     */
    override fun onCancelTripSuccess() {
    }

    /**
     * Linear search that marks the first trip with a matching id as canceled in place and returns
     * it, or null if none matches. The adapter is not notified, so the row changes only when it is
     * next redrawn.
     */
    fun markTripCanceled(tripId: String): Trip? {
        var tripSearched: Trip? = null
        scheduledTripsAdapter?.trips?.let {
            for (item in it) {
                if (item.id == tripId) {
                    item.status = TripStatus.CANCELED.status
                    tripSearched = item
                    break
                }
            }
        }
        return tripSearched
    }

    private inner class ScheduledTripReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // An update reloads from page 1 and shows an information dialog whose button does
            // nothing. A failure is reported through the host activity, which is cast to
            // BaseActivity.
            if (intent?.action == "es.torsator.pidetaxi.tripUpdated") {
                init()
                DialogUtils.showDialogWithAction(
                    activity!!,
                    getString(R.string.msg_trip_has_been_updated),
                    object : ConfirmationDialogListener {
                        override fun onClick() {
                        }
                    }
                )
            } else if (intent?.action == "es.torsator.pidetaxi.tripUpdatingFailed") {
                (activity as BaseActivity<*, *>).showMessage(R.string.error_updating_trip_failed)
            }
        }
    }
    /**
     * One instance is kept for the fragment's lifetime so that unregisterReceiver in onPause
     * removes the same object registered in onResume.
     */
    private val scheduledTripReceiver = ScheduledTripReceiver()
}
