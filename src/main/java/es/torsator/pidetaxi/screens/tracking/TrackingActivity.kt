/*
 * Shows a booked taxi trip on a map, first while a taxi is being searched for and then while it is
 * tracked, until the trip is finalized, canceled or fails to book. Trip data comes in two ways. A
 * one-off fetch through TripDetailsPresenter ends in onGettingTripDetailsSuccess, then updateUI,
 * then updateLayoutBasedOnStatus. Live pushes from the shared MapTrackingLiveData, observed in
 * startTracking, go to onMapLocationsChange, which keeps only pushes whose tripId matches. Both
 * paths switch on the numeric TripStatus to show or hide the bottom sheet, the ETA/distance row,
 * the cancel link and the LocationFragment markers, and both write the same views and payment
 * fields. Canceling goes through CancelTripPresenter, and a local broadcast receiver, active
 * between onResume and onPause, turns booking and cancel failures into dialogs.
 */
package es.torsator.pidetaxi.screens.tracking

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.CancelationPolicyResponse
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.TrackingInfo
import es.torsator.pidetaxi.entities.TripDetails
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.modules.canceltrip.CancelTripContract
import es.torsator.pidetaxi.modules.canceltrip.CancelTripPresenter
import es.torsator.pidetaxi.screens.arrival.ArrivalActivity
import es.torsator.pidetaxi.screens.location.LocationCommunicator
import es.torsator.pidetaxi.screens.location.LocationFragment
import es.torsator.pidetaxi.screens.location.MapData
import es.torsator.pidetaxi.screens.location.MapTrackingLiveData
import es.torsator.pidetaxi.screens.location.PickedLocation
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.pay.PayActivity
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils
import es.torsator.pidetaxi.screens.payments.utils.TripType
import es.torsator.pidetaxi.screens.trips.details.TripDetailsContract
import es.torsator.pidetaxi.screens.trips.details.TripDetailsPresenter
import es.torsator.pidetaxi.screens.trips.utils.TripStatus
import es.torsator.pidetaxi.screens.trips.utils.TripUtils
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.CallUtils
import es.torsator.pidetaxi.utils.CancelUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils
import es.torsator.pidetaxi.utils.views.slideToTop

import java.util.Timer
import java.util.TimerTask

/**
 * Acts as the view for its own presenter, the trip-details presenter and the cancel-trip
 * presenter, and as the map fragment's communicator, so every callback lands in this one activity.
 */
class TrackingActivity : BaseActivity<TrackingContract.View, TrackingPresenter>(), TrackingContract.View, LocationCommunicator, CancelTripContract.View, TripDetailsContract.View {


    /**
     * Presenter required by BaseActivity's type parameters; no method shown here calls it
     * directly.
     */
    override var mPresenter: TrackingPresenter = TrackingPresenter()
    /**
     * Key used to match pushes in onMapLocationsChange and to fetch or cancel the trip; it is
     * reassigned from the intent in getDataFromIntent, onCreate, onResume and onNewIntent.
     */
    private var tripId: String? = null
    private var mPickedLocation: PickedLocation? = null
    /**
     * Payment fields start from the intent; updateUI may overwrite the card digits, brand and
     * PayPal email from the stored user, and all of them are forwarded to the next screen when the
     * trip is finalized.
     */
    private var paymentMethod: String? = null
    private var paymentLastThreeNumbers: String? = null
    private var cardBrand: String? = null
    private var payPalEmail: String? = null
    private var destinationMarkerSet: Boolean? = true
    /**
     * Last details from the endpoint, stored by updateLayoutBasedOnStatus; the cancel flow reads
     * isAgreedPrice from it and the call button reads the company phone.
     */
    private var tripDetails: TripDetails? = null
    private var myLocationIsDrawnOnMap = false
    private var tripType: String? = null

    /**
     * Mirrors the last argument given to showSearchingForTaxiView, so onResume does not show the
     * overlay again while it is already visible.
     */
    private var isSearchingForATaxiShown = false
    /**
     * Created lazily and attached to this view in onCreate, before any request is made, so its
     * callbacks always have a view.
     */
    private val tripDetailsPresenter by lazy { TripDetailsPresenter() }

    internal val cancelTripPresenter by lazy { CancelTripPresenter() }

    /**
     * One shared live-data instance; the observer is also lazy, so the same Observer object is
     * used each time it is registered.
     */
    private val mapLiveData: MapTrackingLiveData by lazy { MapTrackingLiveData.instance }
    private val  mapLiveDataObserver: Observer<MapData> by lazy { Observer<MapData> { onMapLocationsChange(it) } }

    /**
     * driverName is filled from pushes; the two currency fields are set only when a FINALIZED push
     * arrives, with euro strings as fallback.
     */
    private var driverName = ""
    private var currencySym = ""
    private var currencyIso =""

    /**
     * Map fragment taken from the layout on first use, so the layout holding R.id.map must already
     * be inflated when it is first touched.
     */
    private val locationFragment by lazy { supportFragmentManager.findFragmentById(R.id.map) as LocationFragment }


    /**
     * A single lazy instance, so the object that onPause unregisters is the same one that onResume
     * registered.
     */
    private val trackingReceiver by lazy { TrackingReceiver() }
    private var paymentId: String? = null
    /**
     * subscriberName comes from the intent, while the id, user id and email come from trip
     * details; all four are forwarded when the trip is finalized.
     */
    private var subscriberName: String? = null
    private var subscriberId : String? = null
    private var subscriberUserId : String? = null
    private var subscriberEmail : String? = null
    private var company: Company? = null
    /**
     * The raw company JSON is kept next to its parsed form so it can be passed on unchanged in the
     * finalize extras.
     */
    private var companyString: String? = null
    private var pickupAddress: Address? = null
    private var destinationAddress: Address? = null
    /**
     * The default is replaced in getDataFromIntent by the intent value, which may be null.
     */
    private var comingFromScreen : String? = "Default"
    /**
     * A java.util.Timer cannot schedule tasks again once cancelled, so showRadarView replaces this
     * instance every time it starts the animation.
     */
    private var timer = Timer()

    private fun initTripDetailsPresenter() {
        tripDetailsPresenter.attachView(this)
    }

    private fun initCancelTripPresenter() {
        cancelTripPresenter.attachView(this)
    }

    /**
     * The order matters: presenters are attached first, intent data is read before it is used, the
     * search overlay is chosen from the incoming status, details are fetched, and tracking starts
     * only after the views are wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initTripDetailsPresenter()
        initCancelTripPresenter()
        getDataFromIntent()
        // The status arrives as a string; a status at or past TAXI_SENT means a taxi is already
        // assigned, so the search overlay is hidden.
        if (intent.hasExtra("tripStatus")) {
            when {
                intent.getStringExtra("tripStatus")?.toInt()!! >= TripStatus.TAXI_SENT.status -> {
                    showSearchingForTaxiView(false)
                }
                else -> {
                    showSearchingForTaxiView(true)
                }
            }
        } else {
            showSearchingForTaxiView(true)
        }


        // Both branches request trip details for tripId; when tripId is null, getTripDetails sends
        // no request.
        if(intent.hasExtra("comingFromScreen")){
            getTripDetails()
        }else{
            tripId = intent.getStringExtra("tripId")
            getTripDetails()
        }

        initViews()
        // LiveData hands its latest value to the observer once the activity is started, so a push
        // that arrived before this screen opened is still applied.
        startTracking()
    }
    /**
     * Copies every trip and payment extra into fields; Gson returns null for a null JSON string,
     * so a missing company extra leaves company null.
     */
    private fun getDataFromIntent(){
        val intent = intent


        tripId = intent.getStringExtra("tripId")
        paymentMethod = intent.getStringExtra("paymentMethod")
        paymentLastThreeNumbers = intent.getStringExtra("paymentLastThreeNumbers")
        cardBrand=intent.getStringExtra("cardBrand")
        payPalEmail=intent.getStringExtra("payPalEmail")
        paymentId = intent.getStringExtra("paymentId")
        subscriberName = intent.getStringExtra("subscriberName")
        companyString = intent.getStringExtra("company")
        company = Gson().fromJson(companyString, Company::class.java)

        // The addresses are parsed only when present; pickup and destination are used later for
        // the map markers.
        val pickupAddress = intent.getStringExtra("pickupAddress")
        if (pickupAddress != null) { this.pickupAddress = Gson().fromJson(pickupAddress, Address::class.java) }
        val destinationAddress = intent.getStringExtra("destinationAddress")
        if (destinationAddress != null) { this.destinationAddress = Gson().fromJson(destinationAddress, Address::class.java) }

        comingFromScreen = intent.getStringExtra("comingFromScreen")
        tripType = intent.getStringExtra("tripType")
        if (this.pickupAddress != null ) {
            // Builds the pickup point for onMapReady; this needs the pickup location's latitude
            // and longitude to be non-null.
            mPickedLocation = PickedLocation(this.pickupAddress!!.location!!.latitude!!, this.pickupAddress!!.location!!.longitude!!, this.pickupAddress!!.mapName)


            // Only logs the class name of the top activity in the current task.
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningTaskInfo = activityManager.getRunningTasks(1)
            Log.d("topActivity","CURRENT Activity ::"+ (runningTaskInfo[0].topActivity?.className ?: ""))
            val componentInfo= runningTaskInfo[0].topActivity
            componentInfo?.packageName
        }

    }
    /**
     * The search overlay is shown again when the intent marks a trip as just booked or carries a
     * status below TAXI_SENT, and tripId is refreshed from the intent, which onNewIntent may have
     * replaced.
     */
    override fun onResume() {
        super.onResume()
        if (intent.getBooleanExtra("tripBooked", false) || (intent.getStringExtra("tripStatus") != null && intent.getStringExtra("tripStatus")?.toInt()!! < TripStatus.TAXI_SENT.status)) {
            if (!isSearchingForATaxiShown) {
                showSearchingForTaxiView(true)
            }
            tripId = intent.getStringExtra("tripId")

        } else if (intent.getBooleanExtra("tripStatusUpdated", false)) {
            tripId = intent.getStringExtra("tripId")
        }

        // Listens for six failure actions through LocalBroadcastManager; each one is turned into a
        // dialog by TrackingReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(trackingReceiver, IntentFilter().apply {
            addAction("es.torsator.pidetaxi.tripCancelingFailed")
            addAction("es.torsator.pidetaxi.tripBookingFailed")
            addAction("es.torsator.pidetaxi.tripBookingFailedUserBlocked")
            addAction("es.torsator.pidetaxi.tripBookingFailedDestinationMandatory")
            addAction("es.torsator.pidetaxi.tripBookingFailedVehicleDoesntExist")
            addAction("es.torsator.pidetaxi.tripBookingFailedVehicleBusy")
        })
    }

    /**
     * Stops the radar animation and removes the receiver, which balances the registration made in
     * onResume.
     */
    override fun onPause() {
        super.onPause()
        timer.cancel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(trackingReceiver)
    }

    /**
     * Fills the company, waiting message, payment section and pickup marker, then hands the
     * status-dependent layout to updateLayoutBasedOnStatus.
     */
    private fun updateUI(tripDetails: TripDetails?) {
        when {
            // Pickups in Madrid use the white taxi image in the searching animation.
            tripDetails?.pickupAddress?.cityName == "Madrid" -> findViewById<ImageView>(R.id.ivTaxi).setImageResource(R.drawable.taxi_white)
        }

        findViewById<TextView>(R.id.tvCompany).text = tripDetails?.tripCompany?.name

        //region Screen Comming From
        when (comingFromScreen) {
            "taxiOnTheFlyActivity" -> findViewById<TextView>(R.id.tvWaitingMsg).setText(R.string.msg_applying_subscriber_account_details)
        }
        //endregion

        //region Payment Details
        var paymentMethodId = tripDetails?.paymentId

        findViewById<TextView>(R.id.paymentMethodDataTv).gone()

        // Requires paymentMethod to be non-null; onGettingTripDetailsSuccess assigns it just
        // before calling this method.
        findViewById<TextView>(R.id.paymentTypeTv).setText(PaymentUtils.getPaymentTextResId(paymentMethod!!))


        when (paymentMethod) {
            PaymentType.CASH.type -> {
                findViewById<ImageView>(R.id.paymentTypeIv).setImageResource(R.drawable.ic_cash_taxiclick)
            }
            PaymentType.CREDIT_IN_TAXI.type -> {
                findViewById<ImageView>(R.id.paymentTypeIv).setImageResource(R.drawable.ic_credit_in_taxi_taxiclick)
            }
            PaymentType.CREDIT_CARD.type -> {

                // Looks up the trip's payment id among the user's stored cards; the first match
                // replaces the last three digits and brand that came from the intent.
                val creditCard = LocalStorage.getUser()?.creditCardsInfo?.filter { t -> t.id == paymentMethodId }
                if (creditCard != null && creditCard.isNotEmpty()) {
                    paymentLastThreeNumbers = creditCard[0].data?.cardNumberLastThreeDigits
                    cardBrand = creditCard[0].data?.cardBrand
                }

                findViewById<TextView>(R.id.paymentTypeTv).text = String.format(getString(R.string.format_cc), paymentLastThreeNumbers)

                if (cardBrand != null) {
                    // Spaces are removed from the brand before the icon lookup, for example
                    // "American Express" becomes "AmericanExpress".
                    findViewById<ImageView>(R.id.paymentTypeIv).setImageResource(PaymentUtils.getCardBrandResId(cardBrand!!.replace(" ", "")))
                }
            }
            PaymentType.PAY_PAL.type -> {
                when {
                    // An email from the intent is preferred; otherwise the stored PayPal account
                    // whose id matches the trip's payment id supplies it and is also saved for
                    // forwarding.
                    !payPalEmail.isNullOrEmpty() -> {
                        findViewById<TextView>(R.id.paymentTypeTv).text = payPalEmail
                    }
                    else -> {
                        if (paymentMethodId != null) {
                            LocalStorage.getUser()?.payPalInfo?.forEach {t: PayPalInfo ->  if (t.id == paymentMethodId){
                                payPalEmail = t.data?.payer?.payerInfo?.email
                                findViewById<TextView>(R.id.paymentTypeTv).text = t.data?.payer?.payerInfo?.email
                            }  }

                        }
                    }
                }
                findViewById<ImageView>(R.id.paymentTypeIv).setImageResource(R.drawable.ic_pay_pal)

            }
            PaymentType.SUBSCRIBER.type -> {
                findViewById<TextView>(R.id.paymentTypeTv).text = subscriberName
                findViewById<ImageView>(R.id.paymentTypeIv).setImageResource(R.drawable.ic_subscriber_taxiclick)
            }
        }
        //endregion

       if(tripDetails?.pickupAddress!=null){
            // Rebuilds the pickup point from the fetched details and draws it on the map.
            mPickedLocation = PickedLocation(tripDetails.pickupAddress.location!!.latitude!!, tripDetails.pickupAddress.location!!.longitude!!, tripDetails.pickupAddress.mapName)
            locationFragment.addMyLocationMarker(LatLng(mPickedLocation!!.latitude, mPickedLocation!!.longitude))
            myLocationIsDrawnOnMap = true


            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningTaskInfo = activityManager.getRunningTasks(1)
            Log.d("topActivity","CURRENT Activity ::"+ (runningTaskInfo[0].topActivity?.className ?: ""))
            val componentInfo= runningTaskInfo[0].topActivity
            componentInfo?.packageName
        }

            updateLayoutBasedOnStatus(tripDetails)

    }

    /**
     * Keeps the details for later reads, shows the call button only when the company has a phone,
     * and sets the views for each status; statuses without a branch leave the layout unchanged.
     */
    private fun updateLayoutBasedOnStatus(tripDetails: TripDetails?) {
        this.tripDetails = tripDetails

        CallUtils.changeVisibilityOfCallImageViewBasedOnPhone(findViewById<RelativeLayout>(R.id.rlCallButton), tripDetails?.tripCompany?.companyData?.phone)

        when (tripDetails?.status) {
            TripStatus.TAXI_SENT.status -> {
                findViewById<LinearLayout>(R.id.bottomSheetTripInfo).visible()
                findViewById<TextView>(R.id.tvCancelOnMap).visible()
                updateBottomSheetDetailsFromEndPoint(tripDetails)
                findViewById<LinearLayout>(R.id.distanceEtaLayout).visible()
                findViewById<TextView>(R.id.tvCancelOnMap).visible()
                 // ETA is a numeric string; "0" leaves the previous ETA text, while a non-numeric
                 // value gives null and clears the text, for example "abc" gives null, the
                 // comparison with 0 fails, and the text is set to null.
                 val eta = tripDetails?.eta
                var eTA:Long? = eta?.toLongOrNull()
                findViewById<TextView>(R.id.tvStatus).text = String.format(getString(R.string.trip_status_sent))
                if(eTA?.toInt()==0){

                }else{
                    findViewById<PideTaxiTextView>(R.id.etaTv).text = eTA?.let { TripUtils.getArrivalDuration(it) }
                }
            }
            TripStatus.TAXI_ON_WAY.status -> {
                updateBottomSheetDetailsFromEndPoint(tripDetails)
                findViewById<LinearLayout>(R.id.distanceEtaLayout).visible()
                findViewById<TextView>(R.id.tvCancelOnMap).visible()
                findViewById<TextView>(R.id.tvStatus).text = String.format(getString(R.string.format_tracking_status_taxi_on_way))
                val eta = tripDetails?.eta
                var eTA:Long? = eta?.toLongOrNull()
                if(eTA?.toInt()==0){

                }else{
                    findViewById<PideTaxiTextView>(R.id.etaTv).text = eTA?.let { TripUtils.getArrivalDuration(it) }

                }
            }
            TripStatus.TAXI_ARRIVED.status -> {
                updateBottomSheetDetailsFromEndPoint(tripDetails)
                findViewById<LinearLayout>(R.id.distanceEtaLayout).gone()
                findViewById<TextView>(R.id.tvCancelOnMap).visible()
                findViewById<TextView>(R.id.tvStatus).setText(TripStatus.getStringResValue(tripDetails.status))
            }
            TripStatus.CLIENT_DID_NOT_SHOW_UP.status -> {
                findViewById<LinearLayout>(R.id.distanceEtaLayout).gone()
                updateBottomSheetDetailsFromEndPoint(tripDetails)
                findViewById<TextView>(R.id.tvCancelOnMap).gone()
                findViewById<TextView>(R.id.tvStatus).setText(TripStatus.getStringResValue(tripDetails.status))
            }
            // For both cancel statuses, a dialog the user cannot dismiss is shown, and pressing
            // its button closes the screen.
            TripStatus.CANCELED.status , TripStatus.DISPATCHER_CANCELED.status -> {
                DialogUtils.showDialogWithActionNotCancelable(this, getString(R.string.notification_trip_canceled_body), object : ConfirmationDialogListener {
                    override fun onClick() {
                        this@TrackingActivity.hideKeyboard()
                        finish()
                    }
                })

            }
            TripStatus.ON_BOARD.status -> {
                findViewById<LinearLayout>(R.id.distanceEtaLayout).gone()
                updateBottomSheetDetailsFromEndPoint(tripDetails)
                findViewById<TextView>(R.id.tvCancelOnMap).gone()

                destinationMarkerSet = !destinationMarkerSet!!
                // On board, the destination marker is drawn from the intent's destination address
                // and the pickup marker is removed.
                if (destinationAddress!= null && destinationAddress?.location != null )locationFragment.addDestinationMarker(LatLng(destinationAddress?.location?.latitude!!, destinationAddress?.location?.longitude!!))

                findViewById<TextView>(R.id.tvStatus).setText(TripStatus.getStringResValue(tripDetails.status))

                locationFragment.removeMyLocationMarker()
            }
        }
    }

    private fun getTripDetails(){
        tripId?.let { tripDetailsPresenter.getTripDetails(it) }
    }

    /**
     * Showing starts a new radar animation; hiding cancels the timer that drives it.
     */
    private fun showSearchingForTaxiView(show: Boolean) {
        isSearchingForATaxiShown = show
        if (show) {
            findViewById<RelativeLayout>(R.id.searchingTaxiLayout).visible()
            showRadarView()
            if ( tripType ==TripType.TAXI_ON_THE_FLY.type) {
                findViewById<TextView>(R.id.tvWaitingMsg).text = getString(R.string.msg_applying_subscriber_account_details)
            }
        } else {
            findViewById<RelativeLayout>(R.id.searchingTaxiLayout).gone()
            timer.cancel()
        }
    }

    /**
     * A fresh Timer runs the slide once right away and then every 1500 ms after a first 1500 ms
     * delay.
     */
    private fun showRadarView(){

        timer = Timer()

        slideToTop(this,findViewById<ImageView>(R.id.ivTaxi) )
        // Repeats the taxi animation while searching
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's background thread, so the view animation is posted
                // back to the UI thread.
                runOnUiThread { slideToTop(this@TrackingActivity, findViewById<ImageView>(R.id.ivTaxi)) }
            }
        }, 1500, 1500)
    }

    /**
     * Registers this activity with the map fragment so onMapReady and onCancelOnMapClick reach it,
     * and wires the cancel, back and call controls.
     */
    private fun initViews() {
        locationFragment.setLocationCommunicator(this)

        locationFragment.showCancelView()

        findViewById<PideTaxiTextView>(R.id.cancelTv).setOnClickListener { checkIfHasCancelationPolicy() }

        findViewById<CardView>(R.id.cvBackButton).setOnClickListener {
            hideKeyboard()
            finish()
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            hideKeyboard()
            finish()
        }
        findViewById<ImageButton>(R.id.ibCall).setOnClickListener { _ ->
            AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this@TrackingActivity), FirebaseAnalyticsMethodValue.TRACKING_COMPANY_CALL_BUTTON_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_COMPANY_CALL.key)

            CallUtils.initateCallingSequence(tripDetails?.tripCompany?.companyData?.phone, this@TrackingActivity)
        }


    }

    /**
     * Agreed-price trips first ask the server for the cancelation fee; all other trips go straight
     * to a confirmation and then the cancel request.
     */
    private fun checkIfHasCancelationPolicy() {
        if (tripDetails?.isAgreedPrice != null && tripDetails?.isAgreedPrice == true) {
            getCancelationPolicy()
        } else {
            cancelTrip()
        }
    }

    /**
     * After the user confirms, the cancel event is logged and the cancel is requested; success
     * arrives in onCancelTripSuccess.
     */
    private fun cancelTrip() {

        CancelUtils.showCancelationPolicyDialogWithListener(this, object : ConfirmationDialogListener {
            override fun onClick() {
                AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this@TrackingActivity), FirebaseAnalyticsMethodValue.CANCEL_BOOKED_TRIP_BUTTON_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_TRIP_CANCEL.key)

                tripId?.let{ cancelTripPresenter.cancelTrip(it) }

            }
        })
    }

    /**
     * Confirming here only fetches the policy; the actual cancel happens after the fee dialog in
     * onGettingCancelationPolicySuccess.
     */
    private fun getCancelationPolicy() {

        CancelUtils.showCancelationPolicyDialogWithListener(this, object : ConfirmationDialogListener {
            override fun onClick() {
                tripId?.let{ cancelTripPresenter.getCancelationPolicy(it) }
            }
        })
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_tracking
    }

    private fun startTracking() {

        mapLiveData.observe(this, mapLiveDataObserver)
    }

    /**
     * Handles every push from the shared live data, ignores pushes for other trips, and acts on
     * the push's status; the canceled flag on the push closes the screen even when it carries no
     * tracking info.
     */
    internal fun onMapLocationsChange(mapData: MapData?) {
        if (mapData != null) {

            if (tripId == mapData.trackingPushMessage?.tripId) {
                val trackingInfo = mapData.trackingPushMessage?.trackingInfo
                if (trackingInfo != null) {
                    val status = mapData.trackingPushMessage?.trackingInfo?.status
                    mapData.trackingPushMessage?.trackingInfo?.taxiData?.taxiDriverName?.let { driverName = it }
                    // Any status at or past TAXI_SENT means a taxi is assigned, so the search
                    // overlay is hidden.
                    if (status?.toIntOrNull()!! >= TripStatus.TAXI_SENT.status) {
                        showSearchingForTaxiView(false)
                    }

                    when {
                        findViewById<PideTaxiTextView>(R.id.etaTv).text.isNullOrEmpty() -> findViewById<PideTaxiTextView>(R.id.etaTv).text = ""
                    }
                    when {
                        findViewById<TextView>(R.id.tvDriveName).text.isNullOrEmpty() -> findViewById<TextView>(R.id.tvDriveName).text = ""
                    }

                    when (status?.toIntOrNull()) {

                        // Before boarding, the live taxi position and details are shown and any
                        // destination marker is removed; unlike the endpoint path, an ETA of 0 is
                        // displayed here.
                        TripStatus.TAXI_SENT.status -> {
                            findViewById<LinearLayout>(R.id.bottomSheetTripInfo).visible()
                            findViewById<TableLayout>(R.id.tbCarInfo).gone()
                            findViewById<TextView>(R.id.tvCancelOnMap).visible()
                            updateBottomSheetDetails(trackingInfo)
                            findViewById<TextView>(R.id.tvStatus).text = String.format( getString( R.string.trip_status_sent))
                            val eta = trackingInfo?.eta
                            var eTA:Long? = eta?.toLongOrNull()

                            if(eTA!=null){
                                findViewById<PideTaxiTextView>(R.id.etaTv).text = TripUtils.getArrivalDuration(eTA)
                            }
                            locationFragment.removeDestinationMarker()
                        }

                        TripStatus.TAXI_ON_WAY.status -> {
                            updateBottomSheetDetails(trackingInfo)

                            findViewById<LinearLayout>(R.id.distanceEtaLayout).visible()
                            findViewById<TextView>(R.id.tvCancelOnMap).visible()
                            findViewById<TextView>(R.id.tvStatus).text = String.format(getString(R.string.format_tracking_status_taxi_on_way))
                            val eta = trackingInfo?.eta
                            var eTA:Long? = eta?.toLongOrNull()

                            if(eTA!=null){
                                findViewById<PideTaxiTextView>(R.id.etaTv).text = TripUtils.getArrivalDuration(eTA)
                            }
                            locationFragment.removeDestinationMarker()
                        }


                        TripStatus.TAXI_ARRIVED.status -> {
                            updateBottomSheetDetails(trackingInfo)

                            findViewById<LinearLayout>(R.id.distanceEtaLayout).gone()
                            findViewById<TextView>(R.id.tvCancelOnMap).visible()
                            findViewById<TextView>(R.id.tvStatus).setText(TripStatus.getStringResValue(status.toInt()))

                            locationFragment.removeDestinationMarker()
                        }

                        TripStatus.CLIENT_DID_NOT_SHOW_UP.status -> {
                            findViewById<LinearLayout>(R.id.distanceEtaLayout).gone()
                            updateBottomSheetDetails(trackingInfo)
                            findViewById<TextView>(R.id.tvCancelOnMap).gone()
                            findViewById<TextView>(R.id.tvStatus).setText(TripStatus.getStringResValue(status.toInt()))

                            locationFragment.removeDestinationMarker()
                        }



                        // On board, the destination comes from the push, not from the intent, and
                        // the pickup marker is removed.
                        TripStatus.ON_BOARD.status -> {
                            findViewById<LinearLayout>(R.id.distanceEtaLayout).gone()
                            updateBottomSheetDetails(trackingInfo)
                            findViewById<TextView>(R.id.tvCancelOnMap).gone()

                            destinationMarkerSet = !destinationMarkerSet!!

                            if (trackingInfo?.destinationAddress != null && trackingInfo?.destinationAddress?.location != null )locationFragment.addDestinationMarker(LatLng(trackingInfo?.destinationAddress?.location?.latitude!!, trackingInfo?.destinationAddress?.location?.longitude!!))

                            findViewById<TextView>(R.id.tvStatus).setText(TripStatus.getStringResValue(status.toInt()))

                            locationFragment.removeMyLocationMarker()
                        }

                        // The trip is finished, so the extras for the next screen are collected
                        // from the push and from the payment and subscriber fields gathered
                        // earlier.
                        TripStatus.FINALIZED.status -> {

                            findViewById<TextView>(R.id.tvCancelOnMap).gone()

                            val price = trackingInfo?.finalPrice
                            // Empty or missing currency values fall back to euro, for example a
                            // null symbol gives "", which is then replaced by
                            // R.string.currency_euro_symbol.
                            val currencySymbol: String = if ( trackingInfo?.currencySymbol.isNullOrEmpty()) "" else  trackingInfo?.currencySymbol!!
                            currencySym = currencySymbol
                            if (currencySym.isEmpty()) {
                                currencySym = getString(R.string.currency_euro_symbol)
                            }
                            val currencyIso = trackingInfo?.currencyIso ?: ""
                            this.currencyIso = currencyIso
                            if(this.currencyIso.isEmpty()){
                                this.currencyIso = getString(R.string.currency_euro)
                            }
                            val extras =  HashMap<String, String>()

                            mapData.trackingPushMessage?.tripId?.let { extras.put("tripId", it) }
                            price?.let { extras.put("finalPrice", it) }
                            trackingInfo.discountType?.let { (extras.put("discountType", it))}
                            // The original price and discount value are forwarded only when a
                            // discount type is present.
                            if(trackingInfo.discountType!= null) trackingInfo.originalPrice?.let { extras.put("originalPrice", it) }
                            if(trackingInfo.discountType!= null) trackingInfo.discountValue?.let { extras.put("discountValue", it) }
                            paymentLastThreeNumbers?.let { (extras.put("paymentLastThreeNumbers", it))}
                            extras.put( "currencyIso", this.currencyIso)
                            cardBrand?.let { (extras.put("cardBrand", it))}
                            payPalEmail?.let { extras.put("payPalEmail", it) }
                            subscriberName?.let { (extras.put("subscriberName", it))}
                            extras.put("driverName", driverName)
                            extras.put("currencySymbol", currencySym)

                            companyString?.let { (extras.put("company", it))}
                            trackingInfo.paymentMethod?.let { (extras.put("paymentMethod", it))}
                            subscriberId?.let { extras.put("subscriberId", it) }
                            subscriberUserId?.let { extras.put("subscriberUserId", it) }
                            subscriberEmail?.let { extras.put("subscriberEmail", it) }

                            extras.put("comingFromScreen", "comingFromScreen")
                            when {
                                // Cash, credit in taxi and subscriber trips go to the arrival
                                // screen; card and PayPal trips go there only when the push marks
                                // them as paid, otherwise to the pay screen; any other method
                                // keeps this screen open.
                                trackingInfo.paymentMethod == PaymentType.CASH.type || trackingInfo.paymentMethod == PaymentType.CREDIT_IN_TAXI.type || trackingInfo.paymentMethod == PaymentType.SUBSCRIBER.type -> {
                                    navigateToWithIntentExtras(ArrivalActivity::class.java, extras)
                                    hideKeyboard()
                                    finish()
                                }

                                trackingInfo.paymentMethod == PaymentType.CREDIT_CARD.type || trackingInfo.paymentMethod == PaymentType.PAY_PAL.type -> {


                                    if(trackingInfo?.paid!= null && trackingInfo?.paid==true){
                                        navigateToWithIntentExtras(ArrivalActivity::class.java, extras)
                                    }else {
                                        navigateToWithIntentExtras(PayActivity::class.java, extras)
                                    }

                                    hideKeyboard()
                                    finish()
                                }
                            }
                        }

                        // Cancel and integration-error statuses close the screen without a dialog.
                        TripStatus.CANCELED.status, TripStatus.DISPATCHER_CANCELED.status, TripStatus.INTEGRATIONERROR.status -> {
                            hideKeyboard()
                            finish()
                        }

                    }
                }

                if (mapData.canceled) {
                    hideLoading()
                    hideKeyboard()
                    finish()
                }
            }
        }
    }
    /**
     * Fills the bottom sheet from endpoint details; the distance is always labelled in km, for
     * example "3.2" is formatted with "km", and a missing distance clears the field.
     */
    private fun updateBottomSheetDetailsFromEndPoint(tripDetails: TripDetails?){
        findViewById<LinearLayout>(R.id.bottomSheetTripInfo).visible()
        findViewById<TableLayout>(R.id.tbCarInfo).visible()
        findViewById<TextView>(R.id.tvCompany).text = tripDetails?.tripCompany?.name
        findViewById<TextView>(R.id.tvDriveName).text = tripDetails?.taxiDriverName
        findViewById<TextView>(R.id.tvCarModel).text = tripDetails?.vehicleDescription
        findViewById<TextView>(R.id.tvCarNumber).text = tripDetails?.vehiclePlateNumber
        findViewById<TextView>(R.id.tvNumber).text = tripDetails?.taxiNumber


        val eta = tripDetails?.eta
        var eTA:Long? = eta?.toLongOrNull()
        eTA?.let {
            findViewById<PideTaxiTextView>(R.id.etaTv).text = TripUtils.getArrivalDuration(it) }

        when {
            findViewById<TextView>(R.id.tvDriveName).text.isNullOrEmpty() -> findViewById<TextView>(R.id.tvDriveName).text = ""
        }

        if(!tripDetails?.distance.isNullOrEmpty()){
            findViewById<PideTaxiTextView>(R.id.distanceTv).text = getString(R.string.format_tracking_distance).format(tripDetails?.distance.toString(), "km")

        }else findViewById<PideTaxiTextView>(R.id.distanceTv).text =  ""

    }
    /**
     * Fills the bottom sheet from a push and moves the taxi marker.
     */
    private fun updateBottomSheetDetails(trackingInfo: TrackingInfo?) {
        findViewById<LinearLayout>(R.id.bottomSheetTripInfo).visible()
        findViewById<TableLayout>(R.id.tbCarInfo).visible()

        // The marker moves only when both coordinates parse as doubles and neither is the integer
        // string zero; "0" is skipped, but "0.0" passes because toIntOrNull gives null, which is
        // not 0.
        if (trackingInfo!= null && trackingInfo?.latitude?.toDoubleOrNull()!=null  && trackingInfo?.latitude?.toIntOrNull()!=0 &&
                trackingInfo?.longitude?.toDoubleOrNull()!=null && trackingInfo?.longitude?.toIntOrNull()!=0) locationFragment.updateTaxiMarker(LatLng(trackingInfo?.latitude!!.toDouble(),trackingInfo?.longitude!!.toDouble()))
        when {
            trackingInfo != null && trackingInfo.taxiData != null -> {

                val taxiData = trackingInfo.taxiData

                // The company name comes from the intent's company, not from the push; without one it stays.
                company?.name?.let { findViewById<TextView>(R.id.tvCompany).text = it }
                findViewById<TextView>(R.id.tvDriveName).text = taxiData?.taxiDriverName
                findViewById<TextView>(R.id.tvCarModel).text = taxiData?.vehicleDescription
                findViewById<TextView>(R.id.tvCarNumber).text = taxiData?.vehiclePlateNumber
                findViewById<TextView>(R.id.tvNumber).text = taxiData?.taxiNumber
                when {
                    findViewById<TextView>(R.id.tvDriveName).text.isNullOrEmpty() -> findViewById<TextView>(R.id.tvDriveName).text = ""
                }
                val eta = taxiData?.eta
                var eTA:Long? = eta?.toLongOrNull()


                if(eTA!=null){
                    findViewById<PideTaxiTextView>(R.id.etaTv).text = TripUtils.getArrivalDuration(eTA)
                }
                // Distance is shown only when both the value and its unit are present; otherwise
                // the field is cleared.
                if(!taxiData?.distanceUnit.isNullOrEmpty() && !taxiData?.distance.isNullOrEmpty()){
                    findViewById<PideTaxiTextView>(R.id.distanceTv).text = getString(R.string.format_tracking_distance).format(taxiData?.distance.toString(), taxiData?.distanceUnit.toString())
                }else findViewById<PideTaxiTextView>(R.id.distanceTv).text = ""
            }
        }
    }

    /**
     * Markers can only be added once the map exists, so the pickup and destination points gathered
     * earlier are drawn here.
     */
    override fun onMapReady(map: GoogleMap) {

        if (mPickedLocation != null) {
            locationFragment.addMyLocationMarker(LatLng(mPickedLocation!!.latitude, mPickedLocation!!.longitude))
            myLocationIsDrawnOnMap = true
        }
        if (destinationAddress != null && destinationAddress?.location!= null) {
            locationFragment.addDestinationMarker(LatLng(destinationAddress?.location?.latitude!!, destinationAddress?.location?.longitude!!))
        }

        Handler().postDelayed({ }, 3000)
    }

    /**
     * Forwards to the LocationCommunicator interface's default implementation.
     */
    override fun onLocationPicked(address: Address) {
        super<LocationCommunicator>.onLocationPicked(address)
    }

    override var toolbarType: ToolbarType = ToolbarType.NONE

    /**
     * The cancel link on the map follows the same cancel flow as the cancel button.
     */
    override fun onCancelOnMapClick() {
        checkIfHasCancelationPolicy()
    }

    private fun navigateToPayScreen(bundle: Bundle) {
        navigateToWithFinish(PayActivity::class.java, bundle)
    }

    private fun navigateToArrivalScreen(bundle: Bundle) {
        navigateToWithFinish(ArrivalActivity::class.java, bundle)
    }
    /**
     * Copies the fetched details into fields before calling updateUI, which needs paymentMethod
     * and reads the pickup location; the pickup location's coordinates must be non-null.
     */
    override fun onGettingTripDetailsSuccess(tripDetails: TripDetails) {
        if (tripDetails.tripType == TripType.TAXI_ON_THE_FLY.type) {
            findViewById<TextView>(R.id.tvWaitingMsg).setText(R.string.msg_applying_subscriber_account_details)
        }

        when {
            tripDetails.status >= TripStatus.TAXI_SENT.status -> {
                showSearchingForTaxiView(false)

            }
        }
        if(tripDetails.taxiDriverName != null) findViewById<TextView>(R.id.tvDriveName).text =  tripDetails.taxiDriverName
        if(tripDetails.vehicleDescription != null) findViewById<TextView>(R.id.tvCarModel).text = tripDetails.vehicleDescription
        if(tripDetails.vehiclePlateNumber != null) findViewById<TextView>(R.id.tvCarNumber).text = tripDetails.vehiclePlateNumber
        var subscriberConfig = tripDetails.subscriberConfig
        subscriberConfig?.email?.let { subscriberEmail = it }
        findViewById<TextView>(R.id.tvCompany).text = tripDetails?.tripCompany?.name
        subscriberId = tripDetails.subscriberId
        subscriberUserId = tripDetails.subscriberUserId
        mPickedLocation = PickedLocation(tripDetails.pickupAddress.location!!.latitude!!,  tripDetails.pickupAddress.location!!.longitude!!, tripDetails.pickupAddress.mapName)
        paymentMethod = tripDetails.paymentMethod

        updateUI(tripDetails)
    }


    /**
     * After a successful cancel, the app navigates to the main screen.
     */
    override fun onCancelTripSuccess() {
        navigateTo(MainActivity::class.java, true)
    }


    /**
     * Shows the fee dialog, and confirming it cancels the current trip; the policy must carry a
     * non-null currentFee.
     */
    override fun onGettingCancelationPolicySuccess(cancelationPolicy: CancelationPolicyResponse) {
        tripId?.let {
            CancelUtils.showCancelationPolicyDialogWithFee(
                    cancelationPolicy.currentFee!!, this, object : ConfirmationDialogListener {
                override fun onClick() {
                    cancelTripPresenter.cancelTrip(it)
                }
            } )
        }
    }

    override fun showTripInfoAndTracking() {
        findViewById<LinearLayout>(R.id.bottomSheetTripInfo).visible()
    }


    /**
     * setIntent makes onResume read the new extras. A different tripId opens a fresh
     * TrackingActivity carrying only that id and closes this one, for example current "A" and new
     * "B" relaunches for "B". A new intent with no tripId differs from a non-null current id but
     * sends nothing. The same id only refreshes the details.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)

        if(intent?.getStringExtra("tripId")!=tripId){
            val extras = HashMap<String, String>()
            if (intent != null) {
                intent.getStringExtra("tripId")?.let { extras.put( "tripId", it)}
            }
            intent?.getStringExtra("tripId")?.let { navigateToWithIntentExtras(TrackingActivity::class.java, extras)
                hideKeyboard()
                finish() } /// To open it and update data with new intent.

            intent?.getStringExtra("tripId")?.let { tripDetailsPresenter.getTripDetails(it) }
        }
        else{
            tripId = intent?.getStringExtra("tripId")
            getTripDetails()
        }
        if(intent?.getStringExtra("tripType")==TripType.TAXI_ON_THE_FLY.type){
            findViewById<TextView>(R.id.tvWaitingMsg).setText(R.string.msg_applying_subscriber_account_details)
        }
    }


    /**
     * Turns failure broadcasts into dialogs; a cancel failure dialog only dismisses, while every
     * booking failure closes the screen once acknowledged.
     */
    inner class TrackingReceiver : BroadcastReceiver() {
        internal val activity get() = this@TrackingActivity

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "es.torsator.pidetaxi.tripCancelingFailed" -> {
                    showDialogWithAction(getString(R.string.error_canceling_trip_failed), object : ConfirmationDialogListener {
                        override fun onClick() {
                        }
                    })
                }
                "es.torsator.pidetaxi.tripBookingFailedVehicleDoesntExist" -> {
                    val message = getString(R.string.error_booking_failed_vehicle_doesnt_exist)
                    showDialogWithAction(message, object : ConfirmationDialogListener {
                        override fun onClick() {
                            this@TrackingActivity.hideKeyboard()
                            finish()
                        }
                    })
                }
                "es.torsator.pidetaxi.tripBookingFailed" -> {
                    val message = getString(R.string.error_booking_failed)
                    showDialogWithAction(message, object : ConfirmationDialogListener {
                        override fun onClick() {
                            this@TrackingActivity.hideKeyboard()
                            finish()
                        }
                    })
                }
                "es.torsator.pidetaxi.tripBookingFailedDestinationMandatory" -> {
                    val message = getString(R.string.error_booking_failed_destination_mandatory)
                    showDialogWithAction(message, object : ConfirmationDialogListener {
                        override fun onClick() {
                            this@TrackingActivity.hideKeyboard()
                            finish()
                        }
                    })
                }
                "es.torsator.pidetaxi.tripBookingFailedUserBlocked" -> {
                    val message = getString(R.string.error_booking_failed_user_blocked)
                    showDialogWithAction(message, object : ConfirmationDialogListener {
                        override fun onClick() {
                            this@TrackingActivity.hideKeyboard()
                            finish()
                        }
                    })
                }
                "es.torsator.pidetaxi.tripBookingFailedVehicleBusy" -> {
                    val message = getString(R.string.error_booking_failed_vehicle_busy)
                    showDialogWithAction(message, object : ConfirmationDialogListener {
                        override fun onClick() {
                            this@TrackingActivity.hideKeyboard()
                            finish()
                        }
                    })
                }
            }
        }
    }
}
