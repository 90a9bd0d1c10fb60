/*
 * Shows a paged list of in-progress trips and lets the user track or cancel each one. getTrips
 * asks mPresenter for the next page, and showInProgressTrips stores the page counters that the
 * scroll listener reads to decide when to load more. Each adapter action first records tripId, and
 * the tracking extras, the cancel dialogs and onGettingCancelationPolicySuccess then read that
 * field. Cancelling goes through a separate CancelTripPresenter. A failed cancel arrives as a
 * local broadcast, which is handled only between onResume and onPause.
 */
package es.torsator.pidetaxi.screens.trips.listing.inprogress

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BaseFragment
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.base.RecyclerViewScrollListener
import es.torsator.pidetaxi.entities.CancelationPolicyResponse
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.enums.AgreedPriceTypes
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.modules.canceltrip.CancelTripContract
import es.torsator.pidetaxi.modules.canceltrip.CancelTripPresenter
import es.torsator.pidetaxi.screens.payBeforeTracking.PayBeforeTrackingActivity
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.screens.trips.utils.TripStatus
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.CancelUtils
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener

import kotlinx.android.synthetic.main.fragment_in_progress_trips.*

import java.util.ArrayList
import java.util.HashMap

class InProgressTripsFragment : BaseFragment<InProgressTripsContract.View, InProgressTripsPresenter>(),
        InProgressTripsContract.View, CancelTripContract.View {

    override var mPresenter: InProgressTripsPresenter = InProgressTripsPresenter()
    private lateinit var cancelTripPresenter: CancelTripPresenter
    private var tripId: String? = null
    private var totalPages: Int = 0
    var pageNumber: Int = 0
    private var isLoadingMoreTrips: Boolean = false
    var inProgressTripsAdapter: InProgressTripsAdapter? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    private val cancelTripReceiver = CancelTripReceiver()


    companion object {
        private var sharedInstance: InProgressTripsFragment? = null

        // Returns the one cached fragment and creates it on the first call. The second null check,
        // done under the companion's lock, stops two threads that both saw null from each creating
        // an instance.
        fun getInstance(): InProgressTripsFragment {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: InProgressTripsFragment().apply {
                    sharedInstance = this
                }
            }
        }
    }

    /**
     * pageNumber is raised before the request, so the first call after onViewCreated asks for page
     * 1. isLoadingMoreTrips keeps the scroll listener from firing again until showInProgressTrips
     * clears it.
     */
    fun getTrips() {
        pageNumber += 1
        isLoadingMoreTrips = true

        mPresenter.getInProgressTrips(pageNumber)
    }

    override fun showInProgressTrips(trips: ListBaseResponse<List<Trip>>) {

        isLoadingMoreTrips = false

        pageNumber = trips.pageNumber
        // This rounds the page count up. For example, totalCount 25 and pageSize 10 give 2 full
        // pages, and the remainder of 5 adds a third, so totalPages is 3. A pageSize of 0 makes
        // this throw ArithmeticException.
        totalPages = trips.totalCount / trips.pageSize
        if (trips.totalCount % trips.pageSize > 0) {
            // Add last page that was not full
            totalPages += 1
        }

        // Page 1 (or lower) replaces the shown list, while later pages are appended to it.
        if (pageNumber > 1) {
            inProgressTripsAdapter?.addTrips(trips.result)
        } else {
            inProgressTripsAdapter?.clearTrips()
            inProgressTripsAdapter?.addTrips(trips.result)
        }

        checkTripsListSize()
    }

    fun checkTripsListSize() {
        // Does nothing if the adapter or its list is null; otherwise the trip count decides
        // whether the empty state is shown.
        inProgressTripsAdapter?.trips?.let {
            if (it.size > 0) {
                layoutEmptyState.visibility = View.GONE
            } else {
                showEmptyStateView()
            }
        }
    }

    override fun showEmptyStateView() {
        layoutEmptyState.visibility = View.VISIBLE
        tvEmptyLabel.setText(R.string.empty_trips_inprogress)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cancelTripPresenter = CancelTripPresenter().apply {
            attachView(this@InProgressTripsFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInstance reuses one fragment, so these counters can outlive its view and are reset
        // before the first load.
        pageNumber = 0
        totalPages = 0
        isLoadingMoreTrips = false

        initAdapter()
        getTrips()
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(activity?.baseContext!!)
                .registerReceiver(cancelTripReceiver, IntentFilter().apply {
                    addAction("es.torsator.pidetaxi.tripCancelingFailed")
                })
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(activity?.baseContext!!).unregisterReceiver(cancelTripReceiver)
    }

    private fun initAdapter() {
        inProgressTripsAdapter = InProgressTripsAdapter(ArrayList(0), onActionListener)

        linearLayoutManager = LinearLayoutManager(activity)
        inProgressTripsRv.layoutManager = linearLayoutManager
        inProgressTripsRv.adapter = inProgressTripsAdapter
        inProgressTripsRv.addOnScrollListener(object : RecyclerViewScrollListener(linearLayoutManager) {

            override fun getTotalPageCount(): Int = totalPages

            // Between the first request and its response, pageNumber is 1 and totalPages is 0, so
            // this also reports the last page and blocks extra loads.
            override fun isLastPage(): Boolean = pageNumber >= totalPages

            override fun isLoading(): Boolean = isLoadingMoreTrips

            override fun loadMoreItems() {
                getTrips()
            }
        })
    }

    private fun startTracking(trip: Trip) {

        val creditCardInfo = trip.paymentId?.let {
            PaymentUtils.getCreditCardInfo(it)
        }

        // Builds the extras for the next screen. Objects are stored as JSON strings, and optional
        // values are left out rather than stored as null. The tripId comes from the last adapter
        // action.
        val bundle = HashMap<String, String>().apply {
            tripId?.let {
                put("tripId", it)
            }
            put("company", Gson().toJson(trip.company))
            put("pickupAddress", Gson().toJson(trip.pickupAddress))
            trip.destinationAddress?.let {
                put("destinationAddress", Gson().toJson(it))
            }
            trip.paymentMethod?.let {
                put("paymentMethod", it)
            }
            creditCardInfo?.data?.cardNumberLastThreeDigits?.let {
                put("paymentLastThreeNumbers", it)
            }
            creditCardInfo?.data?.cardBrand?.let {
                put("cardBrand", it)
            }
            trip.tripType?.let {
                put("tripType", it)
            }
            trip.paymentId?.let {
                put("paymentId", it)
            }
            put("tripStatus", trip.status.toString())
            put("comingFromScreen", "comingFromScreen")
        }

        // Only a fixed-price trip whose paid flag is exactly false (null does not count) and whose
        // paymentTime is prePayment goes to PayBeforeTrackingActivity. Every other trip opens
        // TrackingActivity.
        if(trip.agreedPriceType == AgreedPriceTypes.FIXED_PRICE.toString && trip.paid == false && trip.paymentTime.equals("prePayment")) {
            (activity as BaseActivity<*, *>).navigateToWithIntentExtras(PayBeforeTrackingActivity::class.java, bundle)
        } else {
            (activity as BaseActivity<*, *>).navigateToWithIntentExtras(TrackingActivity::class.java, bundle)
        }
    }

    /**
     * This is the agreed-price path: after the user confirms, it fetches the policy, and the
     * answer arrives in onGettingCancelationPolicySuccess.
     */
    private fun getCancellationPolicy() {
        CancelUtils.showCancelationPolicyDialogWithListener(activity!!, object : ConfirmationDialogListener {
            override fun onClick() {
                tripId?.let {
                    cancelTripPresenter.getCancelationPolicy(it)
                }
            }
        })
    }

    /**
     * Logs the cancel-button analytics event, then cancels after confirmation without looking up a
     * fee. Nothing happens when the fragment has no activity.
     */
    private fun cancelTrip() {
        activity?.apply {
            AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this),
                             FirebaseAnalyticsMethodValue.CANCEL_BOOKED_TRIP_BUTTON_CLICKED.value,
                             FirebaseAnalyticsEventKey.EVENT_TRIP_CANCEL.key)

            CancelUtils.showCancelationPolicyDialogWithListener(this@InProgressTripsFragment.activity!!, object : ConfirmationDialogListener {
                override fun onClick() {
                    tripId?.let {
                        cancelTripPresenter.cancelTrip(it)
                    }
                }
            })
        }
    }

    private val onActionListener = object : OnActionListener<Trip> {
        override fun onAction(data: Trip, actionType: String) {
            // Stored before dispatch because the dialogs and presenter callbacks read tripId
            // instead of receiving the trip. Unknown action types leave it set but do nothing
            // else.
            tripId = data.id
            when (actionType) {
                "actionTrack" -> {
                    startTracking(data)
                }
                "actionCancel" -> {
                    // A null isAgreedPrice counts as false and takes the direct cancel path.
                    if(data.isAgreedPrice != null && data.isAgreedPrice!!){
                        getCancellationPolicy()
                    }
                    else{
                        cancelTrip()
                    }
                }
            }
        }
    }


    override fun getLayout(): Int {
        return R.layout.fragment_in_progress_trips
    }

    /**
     * This is the second step of the agreed-price path: it shows currentFee and cancels only after
     * the user accepts it.
     */
    override fun onGettingCancelationPolicySuccess(cancelationPolicy: CancelationPolicyResponse) {
        tripId?.let {
            CancelUtils.showCancelationPolicyDialogWithFee(cancelationPolicy.currentFee!!, activity!!, object : ConfirmationDialogListener {
                override fun onClick() {
                    cancelTripPresenter.cancelTrip(it)
                }
            })
        }
    }

    override fun onCancelTripSuccess() {
    }

    /**
     * Sets the status of the first shown trip with this id to canceled, in place, and returns that
     * trip. It returns null when there is no such trip. No adapter notify call is made here.
     */
    fun markTripCanceled(tripId: String): Trip? {
        var result = inProgressTripsAdapter?.trips?.find {
            it.id == tripId
        }
        result?.status = TripStatus.CANCELED.status

        return result
    }

    inner class CancelTripReceiver : BroadcastReceiver() {
        /**
         * Only the cancel-failure action registered in onResume is handled: it hides the loading
         * indicator and shows the could-not-cancel message.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "es.torsator.pidetaxi.tripCancelingFailed" -> {
                    hideLoading()
                    showMessage(R.string.msg_trip_could_not_be_canceled)
                }
                else -> { }
            }
        }
    }
}
