/*
 * Shows one trip, fetched by its id, and offers the follow-up actions: pay, request or resend an
 * invoice, call the company, or book the same trip again. The trip id comes from the activity's
 * bundle or intent, and the trip is loaded through TripDetailsPresenter. When it arrives,
 * onGettingTripDetailsSuccess stores it in tripDetails, which nearly every other method reads, so
 * those methods assume it has loaded. Map drawing waits for both the trip and the asynchronous
 * GoogleMap. Booking again builds a CreateTripRequest from the trip and may first ask for
 * subscriber rules or missing street names. MainPresenter then creates the trip, and on success
 * the tracking screen opens.
 */
package es.torsator.pidetaxi.screens.trips.details

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.CompanyResponse
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.Resource
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.entities.TripDetails
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.modules.companies.CompaniesContract
import es.torsator.pidetaxi.modules.companies.CompaniesPresenter
import es.torsator.pidetaxi.modules.createinvoice.CreateInvoiceContract
import es.torsator.pidetaxi.modules.createinvoice.CreateInvoicePresenter
import es.torsator.pidetaxi.screens.arrival.ArrivalActivity
import es.torsator.pidetaxi.screens.main.MainContract
import es.torsator.pidetaxi.screens.main.MainPresenter
import es.torsator.pidetaxi.screens.main.OnStreetNameEnteredListener
import es.torsator.pidetaxi.screens.main.StreetNameBottomSheet
import es.torsator.pidetaxi.screens.main.utils.TripRequestType
import es.torsator.pidetaxi.screens.pay.PayActivity
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.payments.utils.TripType
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesDialog
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesPresenter
import es.torsator.pidetaxi.screens.taxprofile.listing.TaxProfileListActivity
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.screens.tracking.utils.AddressUtils
import es.torsator.pidetaxi.screens.trips.listener.TripStatusCallBack
import es.torsator.pidetaxi.screens.trips.utils.TripStatus
import es.torsator.pidetaxi.screens.trips.utils.TripUtils
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.CallUtils
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.DateUtils
import es.torsator.pidetaxi.utils.VehiclePreferencesUtils
import es.torsator.pidetaxi.utils.extensions.NAIfEmpty
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_trip_details.*
import java.util.HashMap
import java.util.TimeZone

/**
 * Acts as the view for six contracts or callbacks at once: trip details, trip status, invoice
 * creation, company lookup, map readiness and trip creation. It is also the listener for the
 * street-name bottom sheet, which calls back here.
 */
class TripDetailsActivity : BaseActivity<TripDetailsContract.View, TripDetailsPresenter>(),
    TripDetailsContract.View, TripStatusCallBack,
    CreateInvoiceContract.View, CompaniesContract.View, OnMapReadyCallback, MainContract.View,
    OnStreetNameEnteredListener {

    private var googleMap: GoogleMap? = null
    /**
     * Set only in onGettingTripDetailsSuccess. Click handlers and updateMap read it without an
     * isInitialized check, except onMapReady, which does check.
     */
    private lateinit var tripDetails: TripDetails
    private val TAG = "TripDetailsActivity"

    //Create trip params
    private lateinit var createTripRequest: CreateTripRequest
    /**
     * Chosen from the company's subscriber list in createNewTrip by subscriberId. It is never
     * cleared, so a later tap on "go again" reuses the previous value when no new one is found.
     */
    private var subscriberInfo: SubscriberDataAccount? = null
    private var tripId: String? = null
    /**
     * Filled once in onCreate and copied into each re-booking request by createTripRequestModel.
     */
    private var userTimezone: String? = null

    //Addresses
    private var pickupMarkerOptions: MarkerOptions? = null
    /**
     * Set as a side effect of creating the marker options. zoomInMarkers reads these two fields to
     * choose between fitting both points and zooming on the pickup alone.
     */
    private var destinationMarkerOptions: MarkerOptions? = null
    /**
     * These two are taken from the request in createNewTrip rather than copied, so street names
     * entered later are written onto the address objects the request refers to.
     */
    private var tripPickupAddress: Address? = null
    private var tripDestinationAddress: Address? = null
    private var tripSubscriberConfig : SubscriberConfig? = null

    //Subscriber Account Info
    private var subscriberAccount: SubscriberDataAccount? = null
    /**
     * Stays null until getCompany answers. A re-booking tapped before then skips the
     * subscriber-rules step.
     */
    private var company: Company? = null

    //presenters
    override var mPresenter: TripDetailsPresenter = TripDetailsPresenter()
    /**
     * Three extra presenters beyond mPresenter, each attached to this activity in onCreate before
     * any request is made.
     */
    private lateinit var createInvoicePresenter: CreateInvoicePresenter
    private lateinit var companiesPresenter: CompaniesPresenter
    private lateinit var mainPresenter: MainPresenter

    /**
     * Selects the toolbar variant that includes a call action.
     */
    override var toolbarType: ToolbarType =
        ToolbarType.NORMAL_WITH_CALL

    /**
     * Created eagerly. It only answers questions about subscriber rules and picks subscriber
     * entries, and no view is attached to it here.
     */
    private var subscribeRulesPresenter = SubscriberRulesPresenter()


    /**
     * The order matters: presenters are attached before initiateGettingTripDetails, because the
     * details callback calls companiesPresenter.getCompany right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.title_ride_details)
        initMap()
        initViews()
        initCreateInvoicePresenter()
        initCreateTripPresenter()
        initGetCompaniesPresenter()

        // The bundle value wins over the intent extra. When neither has "tripId", no details
        // request is sent and the screen stays unfilled.
        if (bundle?.getString("tripId") != null) {
            tripId = bundle?.getString("tripId")
        } else if (intent.hasExtra("tripId")) {
            tripId = intent.getStringExtra("tripId")
        }

        // A time zone ID such as "Europe/Madrid", sent when the trip is booked again.
        userTimezone = TimeZone.getDefault().id
        // Fetches only when tripId is non-null.
        initiateGettingTripDetails()
    }

    private fun initCreateTripPresenter(){
        mainPresenter = MainPresenter()
        mainPresenter.attachView(this)
    }

    private fun initiateGettingTripDetails() {
        tripId?.let {
            mPresenter.getTripDetails(it)
        }
    }

    private fun initCreateInvoicePresenter() {
        createInvoicePresenter = CreateInvoicePresenter()
        createInvoicePresenter.attachView(this)
    }

    private fun initGetCompaniesPresenter() {
        companiesPresenter = CompaniesPresenter()
        companiesPresenter.attachView(this)
    }


    /**
     * Hides the distance/ETA row until a finalized trip supplies both values. The activity itself
     * handles the clicks of all four buttons in onClick.
     */
    private fun initViews() {
        distanceEtaLayout.gone()

        btnRequestInvoice.setOnClickListener(this)
        btnGoAgain.setOnClickListener(this)
        btnPay.setOnClickListener(this)
        ibCall.setOnClickListener(this)
    }

    /**
     * Expects the layout to hold a SupportMapFragment with id mapLocations. The cast throws if
     * that fragment is missing.
     */
    private fun initMap() {
        val mapFragment: SupportMapFragment =
            supportFragmentManager.findFragmentById(R.id.mapLocations) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    /**
     * The map arrives asynchronously. updateMap only draws markers and moves the camera once
     * googleMap is set, because every map call there is a safe call, so details that arrived
     * first are drawn here.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        disableDragging()
        if (::tripDetails.isInitialized) updateMap()
    }

    /**
     * Leaves the map static for the user, so the camera moves only through zoomInMarkers.
     */
    private fun disableDragging() {
        googleMap?.uiSettings?.isScrollGesturesEnabled = false
        googleMap?.uiSettings?.isZoomGesturesEnabled = false
    }

    /**
     * The company is looked up by pickup coordinates. It fills company (null until then) that
     * createNewTrip reads for subscriber payments. When a location is present, both latitude and
     * longitude must be non-null or the !! throws.
     */
    private fun saveSubscriberInfo(tripDetails: TripDetails) {
        //Save the subscriber config
        subscriberAccount = tripDetails.subscriberConfig
        Log.d(TAG, ">>>onGettingTripDetailsSuccess -> $subscriberAccount")
        if (tripDetails.pickupAddress.location != null) {
            tripDetails.pickupAddress.location?.run {
                Log.d(
                    TAG,
                    ">>>GetCompany -> $this _ ${tripDetails.companyId}"
                )
                companiesPresenter.getCompany(
                    this.latitude!!,
                    this.longitude!!,
                    tripDetails.companyId
                )
            }

        }
    }

    /**
     * Sets tripDetails first, because every update method below reads that field instead of the
     * parameter.
     */
    override fun onGettingTripDetailsSuccess(tripDetails: TripDetails) {
        this.tripDetails = tripDetails
        saveSubscriberInfo(tripDetails)
        // Shows or hides the call button depending on whether the trip's company has a phone
        // number.
        CallUtils.changeVisibilityOfCallImageViewBasedOnPhone(
            rlCallButton,
            tripDetails.tripCompany?.companyData?.phone
        )
        updateInfo()
        updatePrice()
        updateMap()

        // Sends a finalized trip to onFinalized, which shows the ETA row. Canceled,
        // dispatcher-canceled and integration-error trips go to onCanceled, which does nothing.
        // Any other status takes neither branch.
        when {
            tripDetails.status == TripStatus.FINALIZED.status -> onFinalized()
            tripDetails.status == TripStatus.CANCELED.status || tripDetails.status == TripStatus.DISPATCHER_CANCELED.status || tripDetails.status == TripStatus.INTEGRATIONERROR.status -> onCanceled()
        }

        // A trip with any agreed price type cannot be booked again from here.
        if (tripDetails.agreedPriceType != null) {
            btnGoAgain.gone()
        }

        companyNameTv.text = tripDetails.tripCompany?.name
        plateNumberTv.text = tripDetails.vehiclePlateNumber
        vehicleLicenseTv.text = tripDetails.vehicleLicense
        driverNameTv.text = tripDetails.taxiDriverName
        notesTv.text = tripDetails.remarks

        // With no rate, the rating bar is hidden rather than showing zero stars.
        tripDetails.rate?.let {
            ratingDriver.rating = it.stars
        } ?: run {
            ratingDriver.gone()
        }

        // Runs after every text view has been filled, so NAIfEmpty sees the final values.
        updateIfEmpty()

    }

    override fun onGettingCompanySuccess(companyResponse: CompanyResponse) {
        Log.d(TAG, ">>> OnGettingCompanySuccess -> $companyResponse")
        company = companyResponse.company!!
    }

    /**
     * Re-entrant: each bottom sheet answers through onStreetNameEntered, which calls this again.
     * The pickup address is checked before the destination, and the trip is created only once
     * neither has a blank street name. With no destination, only the pickup is checked.
     */
    private fun validateStreetNameAndCreateTrip() {
        // Validate pickupAddress streetName
        if (tripPickupAddress?.streetName.isNullOrBlank()) {
            // Show a dialog to request the street name for pickupAddress
            val dialogFragment = StreetNameBottomSheet.newInstance("pickupAddress")
            dialogFragment.show(supportFragmentManager, StreetNameBottomSheet::class.java.name)
        } else {
            // Validate destinationAddress streetName if tripDestinationAddress is not null
            tripDestinationAddress?.let {
                if (it.streetName.isNullOrBlank()) {
                    // Show a dialog to request the street name for destinationAddress
                    val dialogFragment = StreetNameBottomSheet.newInstance("destinationAddress")
                    dialogFragment.show(
                        supportFragmentManager,
                        StreetNameBottomSheet::class.java.name
                    )
                } else {
                    // Both addresses have valid street names, proceed with trip creation
                    mainPresenter.createTrip(createTripRequest)

                }
            } ?: run {
                // If tripDestinationAddress is null, and pickupAddress is valid, proceed with trip creation
                mainPresenter.createTrip(createTripRequest)
            }
        }
    }
    /**
     * The address type string must match the argument given to StreetNameBottomSheet.newInstance
     * above, exactly "pickupAddress" or "destinationAddress". Any other value changes nothing
     * before validation runs again.
     */
    override fun onStreetNameEntered(name: String, argAddressType: String) {
        if (argAddressType == "destinationAddress") {
            tripDestinationAddress?.streetName = name
        }
        if (argAddressType == "pickupAddress") {
            tripPickupAddress?.streetName = name
        }
        validateStreetNameAndCreateTrip()
    }

    private fun updateIfEmpty() {
        companyNameTv.NAIfEmpty()
        plateNumberTv.NAIfEmpty()
        vehicleLicenseTv.NAIfEmpty()
        driverNameTv.NAIfEmpty()
        notesTv.NAIfEmpty()
        dateTv.NAIfEmpty()
        statusTv.NAIfEmpty()
        optionsListTv.NAIfEmpty()
    }

    /**
     * Only finalized trips show distance and ETA.
     */
    override fun onFinalized() {
        updateETA()
    }

    override fun onCanceled() {}

    /**
     * The marker arguments are evaluated only when googleMap is non-null, because a Kotlin safe
     * call skips its argument when the receiver is null. So the marker option fields stay unset
     * until the map exists, and onMapReady calls this again to draw them.
     */
    private fun updateMap() {
        if (tripDetails.pickupAddress.location != null) {
            tripDetails.pickupAddress.location?.let {
                googleMap?.addMarker(
                    createPickupMarkerOptions(
                        LatLng(
                            it.latitude!!,
                            it.longitude!!
                        )
                    )
                )
            }
        }

        // A destination without a location draws no marker, and zoomInMarkers then centres on the
        // pickup alone.
        if (tripDetails.destinationAddress != null) {
            tripDetails.destinationAddress?.location?.let {
                googleMap?.addMarker(
                    createDestinationMarkerOptions(
                        LatLng(
                            it.latitude!!,
                            it.longitude!!
                        )
                    )
                )
            }
        }

        // zoomInMarkers runs only with a map, since it builds camera updates from the marker
        // fields set above.
        if (googleMap != null) zoomInMarkers()
    }

    /**
     * Copies the trip into a new request that is always booked for now. It has no booking date and
     * no promo, but keeps the company, payment, vehicle preferences, addresses and subscriber
     * credentials.
     */
    private fun createTripRequestModel(): CreateTripRequest {
        val createTripRequest = CreateTripRequest()

        createTripRequest.companyId = tripDetails.companyId
        createTripRequest.bookingType = TripRequestType.NOW.value
        createTripRequest.bookingDate = null
        createTripRequest.userTimezone = userTimezone
        createTripRequest.paymentMethod = tripDetails.paymentMethod
        createTripRequest.paymentId = tripDetails.paymentId
        createTripRequest.vehiclePreferences = tripDetails.vehiclePreferences
        createTripRequest.pickupAddress = tripDetails.pickupAddress
        createTripRequest.destinationAddress = tripDetails.destinationAddress
        createTripRequest.remarks = tripDetails.remarks

        // A taxi-on-the-fly trip is booked again as a normal trip. Its remarks are either replaced
        // by the subscriber payment type or have the localized taxi_on_the_fly text removed.
        if (tripDetails.tripType == TripType.TAXI_ON_THE_FLY.type) {

            createTripRequest.tripType = TripType.NORMAL.type

            if (tripDetails.paymentMethod == PaymentType.SUBSCRIBER.type) {

                createTripRequest.remarks = PaymentType.SUBSCRIBER.type

            } else {
                // Replace the taxi_on_the _fly from remarks
                var replaceString = getString(R.string.taxi_on_the_fly)
                // Only the exact resource text is removed. For example, remarks made of "Gate 3 "
                // followed by that text become "Gate 3 ".
                createTripRequest.remarks = tripDetails.remarks.replace(replaceString, "")
            }

        }

        createTripRequest.promoId = null
        createTripRequest.subscriberId = tripDetails.subscriberId
        createTripRequest.subscriberUserId = tripDetails.subscriberUserId
        createTripRequest.subscriberPassword = tripDetails.subscriberPassword

        return createTripRequest
    }

    /**
     * Both marker builders also store the options they return, for later use by zoomInMarkers.
     */
    private fun createPickupMarkerOptions(latLng: LatLng): MarkerOptions {
        pickupMarkerOptions = createMarkerOptions(latLng, R.drawable.ic_marker_pickup_on_map)
        return pickupMarkerOptions!!
    }

    private fun createDestinationMarkerOptions(latLng: LatLng): MarkerOptions {
        destinationMarkerOptions = createMarkerOptions(latLng, R.drawable.ic_marker_destination)
        return destinationMarkerOptions!!
    }

    private fun createMarkerOptions(latLng: LatLng, drawable: Int): MarkerOptions {
        val options = MarkerOptions()
        // Anchoring at (0.5, 0.5) centres the icon on the coordinate instead of placing its bottom
        // edge there.
        options.anchor(0.5f, 0.5f)
        options.position(latLng)
        options.icon(BitmapDescriptorFactory.fromResource(drawable))
        return options
    }

    /**
     * With a destination, the camera fits both markers inside the map, 60 px in from each edge.
     * Without one, it zooms to level 15 on the pickup coordinates.
     */
    private fun zoomInMarkers() {
        val builder = LatLngBounds.Builder()
        builder.include(pickupMarkerOptions?.position)
        destinationMarkerOptions?.position?.let {
            builder.include(it)
        }

        val padding = 60 // offset from edges of the map in pixels
        val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding)

        // Bounds are built in both cases but used only when a destination marker exists.
        if (destinationMarkerOptions != null) {
            googleMap?.moveCamera(cu)
        } else {
            googleMap?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        tripDetails.pickupAddress.location?.latitude!!,
                        tripDetails.pickupAddress.location?.longitude!!
                    ), 15f
                )
            )
        }
    }

    private fun updateInfo() {
        // Converts bookingDate to a Long and formats it with DateUtils.
        dateTv.text = DateUtils.longToString(tripDetails.bookingDate.toLong(), this)

        TripUtils.updatePaymentMethod(
            paymentMethodTv,
            tripDetails.paymentMethod,
            tripDetails.paymentId
        )

        //show subscriber payment method icon
        if (tripDetails.paymentMethod == PaymentType.SUBSCRIBER.type) {
            TripUtils.updatePaymentMethodIcon(
                paymentMethodIv,
                tripDetails.paymentMethod, tripDetails.paymentId
            )
        }

        pickupAddressTv.text = AddressUtils.getFormattedAddress(tripDetails.pickupAddress)
        if (tripDetails.destinationAddress != null) {
            destinationAddressTv.text =
                AddressUtils.getFormattedAddress(tripDetails.destinationAddress!!)
        }
        statusTv.text = getString(TripUtils.getTripStatusValue(tripDetails.status))
        // Payment state and invoice buttons are touched only for finalized trips. For card or
        // PayPal, a paid trip hides Pay and may offer an invoice, while an unpaid trip shows Pay
        // and hides the invoice button. Other payment methods go straight to
        // showRequestInvoiceBtn.
        if (tripDetails.status == TripStatus.FINALIZED.status) {
            if (tripDetails.paymentMethod == PaymentType.CREDIT_CARD.type || tripDetails.paymentMethod == PaymentType.PAY_PAL.type) {

                paidTxtTv.visible()

                if (tripDetails.paid) {
                    paidTv.text = getString(R.string.btn_yes)
                    btnPay.gone()
                    if (tripDetails.tripCompany?.canIssueInvoicing == true) {
                        btnRequestInvoice.visible()
                    }
                    // Called even after the visibility check above, because it also switches the
                    // label to "resend" when an invoice already exists.
                    showRequestInvoiceBtn()
                } else {
                    paidTv.text = getString(R.string.btn_no)
                    btnPay.visible()
                    btnRequestInvoice.gone()
                }
            } else {
                showRequestInvoiceBtn()
            }
        }

        // Lists the trip's vehicle preferences as one comma-separated string.
        val preferencesComaSeperated =
            VehiclePreferencesUtils.getVehiclePreferencesCommaSeperated(tripDetails.vehiclePreferences)
        optionsListTv.text = preferencesComaSeperated
    }

    /**
     * The button label is what onClick reads to choose between resending directly and first
     * picking a tax profile. Subscriber trips never get the button made visible here.
     */
    private fun showRequestInvoiceBtn() {
        if (mPresenter.isInvoiceResourceFound(tripDetails)) {
            btnRequestInvoice.setText(R.string.btn_resend_invoice)
        }

        if (tripDetails.paymentMethod != PaymentType.SUBSCRIBER.type) {
            if (tripDetails.tripCompany?.canIssueInvoicing == true) {
                btnRequestInvoice.visible()
            }
        }
    }

    /**
     * Needs both distance and timeInSeconds. A distance of "0" is blanked before display.
     * timeInSeconds must parse as an Int, for example "540" becomes 540, or the ETA text is not
     * set, though the row is still shown.
     */
    private fun updateETA() {
        tripDetails.run {
            if (this.distance != null && this.timeInSeconds != null) {
                var etaDistance = this.distance.toString()

                if (etaDistance.trim() == "0") {
                    this.distance = ""
                }

                this.timeInSeconds!!.toIntOrNull()?.let {
                    TripUtils.updateETA(distanceEtaTv, it, this.distance!!)
                }
                distanceEtaLayout.visible()
            }
        }

    }

    /**
     * Formats finalPrice to two decimals in the default locale. For example, 12.5 gives "12.50",
     * or "12,50" in a Spanish locale, before it is placed in format_price with the trip currency.
     * A blank or null currency falls back to the euro symbol. With no finalPrice, the amount text
     * is set to null.
     */
    private fun updatePrice() {
        val finalPrice = tripDetails.finalPrice?.let {
            val price = String.format("%.2f", it)
            val currency = tripDetails.currency

            if (currency != null && currency.trim().isNotEmpty())
                String.format(getString(R.string.format_price), price, currency)
            else
                String.format(
                    getString(R.string.format_price),
                    price,
                    getString(R.string.currency_euro_symbol)
                )
        }
        amountTv.text = finalPrice

        // Show fixed tv only when 'isAgreedPrice' field is found and has true value.
        tripDetails.isAgreedPrice?.let {
            // A false or missing isAgreedPrice leaves fixedTv as the layout has it.
            if (it == true) {
                fixedTv.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Switches the label so that the next tap resends directly without asking for a tax profile
     * again.
     */
    override fun onCreatingInvoiceSuccess(serviceId: String?) {
        btnRequestInvoice.setText(R.string.btn_resend_invoice)
        val message = String.format(getString(R.string.msg_invoice_created), serviceId)
        showDialog(message)
    }

    /**
     * Each button is found by reference identity. Unmatched views fall through to the base class
     * handler.
     */
    override fun onClick(view: View?) {
        when {
            view === btnRequestInvoice -> {
                // Compares the current label with the resend string, so the label set by
                // showRequestInvoiceBtn or onCreatingInvoiceSuccess decides the path.
                if (btnRequestInvoice.getText() == getString(R.string.btn_resend_invoice)) {

                    val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                    AnalyticsUtils.addEventToAnalytics(
                        firebaseAnalytics,
                        FirebaseAnalyticsMethodValue.REQUEST_INVOICE_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_REQUEST_INVOICE.key
                    )
                    // The resend path sends no tax data, so createInvoice uses its null default.
                    createInvoice(tripId!!)
                } else {
                    // Opens the tax profile list for a result. onActivityResult continues under
                    // Constant.RC_INVOICE.
                    val bundle = Bundle().apply {
                        putBoolean("actionRequestInvoice", true)
                    }

                    navigateToWithResult(
                        TaxProfileListActivity::class.java,
                        bundle,
                        Constant.RC_INVOICE
                    )
                }
            }
            view === btnGoAgain -> {

                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                AnalyticsUtils.addEventToAnalytics(
                    firebaseAnalytics,
                    FirebaseAnalyticsMethodValue.GO_AGAIN_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_GO_AGAIN.key
                )

                handleCreatingTrip()
            }
            // Cash, credit in taxi and subscriber trips open ArrivalActivity, while card and
            // PayPal trips open PayActivity. Any other payment method does nothing.
            view === btnPay -> {
                val intentExtras = buildIntentExtras()
                when (tripDetails.paymentMethod) {
                    PaymentType.CASH.type, PaymentType.CREDIT_IN_TAXI.type, PaymentType.SUBSCRIBER.type -> {
                        navigateToWithIntentExtras(ArrivalActivity::class.java, intentExtras)
                    }
                    PaymentType.CREDIT_CARD.type, PaymentType.PAY_PAL.type -> {
                        navigateToWithIntentExtras(PayActivity::class.java, intentExtras)
                    }
                }
            }
            view === ibCall -> {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                AnalyticsUtils.addEventToAnalytics(
                    firebaseAnalytics,
                    FirebaseAnalyticsMethodValue.TRIP_DETAILS_COMPANY_CALL_BUTTON_CLICKED.value,
                    FirebaseAnalyticsEventKey.EVENT_COMPANY_CALL.key
                )
                CallUtils.initateCallingSequence(tripDetails.tripCompany?.companyData?.phone, this)
            }
            else -> {
                super.onClick(view)
            }
        }
    }

    /**
     * Asks for confirmation first. The first listener, which does nothing, belongs to the button
     * passed first in the order used here, and only the second listener starts createNewTrip.
     */
    private fun handleCreatingTrip() {
        showConfirmationDialog(
            R.string.msg_are_you_sure_you_want_to_go_again_now,
            R.string.btn_yes,
            R.string.btn_cancel,
            object : ConfirmationDialogListener {
                override fun onClick() {}
            },
            object : ConfirmationDialogListener {
                override fun onClick() {
                    createNewTrip()
                }
            }
        )
    }

    /**
     * Builds a fresh request on every tap. For subscriber payments, it picks the subscriber entry
     * from the loaded company. If that entry has rules, the rules dialog collects them before the
     * trip is created. Otherwise the trip is created right away.
     */
    private fun createNewTrip() {

        createTripRequest = createTripRequestModel()
        // The addresses are taken from the new request so that street-name validation edits the
        // request's own addresses.
        tripPickupAddress = createTripRequest.pickupAddress
        tripDestinationAddress = createTripRequest.destinationAddress

        Log.d(TAG, ">>>Create new trip! -> $createTripRequest")
        if (tripDetails.paymentMethod == PaymentType.SUBSCRIBER.type) {
            // Nothing happens here until getCompany has set company.
            company?.run {
                this.subscriberInfo?.let {
                    Log.d(TAG, ">>>Company.subscriberInfo? -> $it")
                    this@TripDetailsActivity.subscriberInfo =
                        subscribeRulesPresenter.getDesiredSubscriberInfoFromId(
                            it,
                            createTripRequest.subscriberId!!
                        )
                }
            }

        }

        Log.d(TAG, ">>>Create new trip _ Subscriber Info => $subscriberInfo")

        subscriberInfo?.let {
            // The dialog receives subscriberAccount with a non-null assertion, so it relies on
            // saveSubscriberInfo having stored a subscriber config. Its answer arrives in
            // subscriberRulesDialogListener.
            if (subscribeRulesPresenter.isSubscriberRulesNotNull(it.rules)) {
                val dialog =
                    SubscriberRulesDialog(
                        this,
                        it,
                        subscriberAccount!!,
                        subscriberRulesDialogListener
                    )
                dialog.show()
            } else {
                mainPresenter.createTrip(createTripRequest)
            }
        } ?: run {

            mainPresenter.createTrip(createTripRequest)
        }
    }

    /**
     * Collects the string extras handed to ArrivalActivity or PayActivity: trip id, prices,
     * payment method and card or PayPal details, discount, currency, company, subscriber ids and
     * driver name.
     */
    private fun buildIntentExtras(): HashMap<String, String> {
        val keyFinalPrice = "finalPrice"
        val keyPaymentMethod = "paymentMethod"
        val keyCreditCard = "paymentLastThreeNumbers"
        var valueCreditCard: String? = ""
        val keyCardBrandPayment = "cardBrand"
        var valueCardBrand = ""
        val keyPayPalEmail = "payPalEmail"
        var valuePayPalEmail: String? = ""
        val keyOriginalPrice = "originalPrice"
        var valueOriginalPrice = ""
        val keyDiscountType = "discountType"
        var valueDiscountType: String? = ""
        val keyDiscountValue = "discountValue"
        var valueDiscountValue: Int? = 0

        val finalPrice = tripDetails.finalPrice
        val intentExtras = HashMap<String, String>()

        tripId?.let {
            intentExtras["tripId"] = it
        }
        // finalPrice is written through toString, unlike originalPrice below, which uses
        // two-decimal formatting.
        intentExtras[keyFinalPrice] = finalPrice.toString()

        // get discount info (if any)
        // promo or voucher
        val promoList: List<Resource> =
            tripDetails.resources.filter { it.resourceType == "promo" }
        // Only the first promo and the first voucher are read. When both exist, the voucher's
        // values win because they are assigned second.
        val voucherList: List<Resource> =
            tripDetails.resources.filter { it.resourceType == "voucher" }


        if (promoList.isNotEmpty()) {
            valueDiscountType = promoList[0].relationData.discountType
            valueDiscountValue = promoList[0].relationData.discountValue
        }

        if (voucherList.isNotEmpty()) {
            valueDiscountType = voucherList[0].relationData.discountType
            valueDiscountValue = voucherList[0].relationData.discountValue
        }

        if (valueDiscountType != null) {
            intentExtras[keyDiscountType] = valueDiscountType
        }
        if (valueDiscountType != null) {
            intentExtras[keyDiscountValue] = valueDiscountValue.toString()
        }


        // Looks up the stored user's saved cards and keeps the last three digits and brand of the
        // card whose id equals the trip's paymentId. When nothing matches, the empty defaults
        // stay.
        if (tripDetails.paymentMethod == PaymentType.CREDIT_CARD.type) {
            val creditCards: List<CreditCardInfo>? =
                LocalStorage.getUser()?.creditCardsInfo
            creditCards?.let { creditcardList ->
                creditcardList.forEach {
                    if (it.id == tripDetails.paymentId) {
                        valueCreditCard = it.data?.cardNumberLastThreeDigits
                        it.data?.let {
                            it.cardBrand?.let {
                                valueCardBrand = it
                            }
                        }
                    }
                }
            }

        }

        // Finds the PayPal entry with the trip's paymentId and takes the payer email. That value
        // can be null when any link in the chain is missing.
        if (tripDetails.paymentMethod == PaymentType.PAY_PAL.type) {
            val payPals =
                LocalStorage.getUser()?.payPalInfo

            payPals?.let {
                it.forEach {

                    if (it.id == tripDetails.paymentId) {
                        valuePayPalEmail = it.data?.payer?.payerInfo?.email
                    }

                }
            }

        }
        valueCreditCard?.let {
            intentExtras[keyCreditCard] = it
        }

        valueCardBrand?.let {
            intentExtras[keyCardBrandPayment] = valueCardBrand
        }
        valuePayPalEmail?.let {
            intentExtras[keyPayPalEmail] = it
        }
        //Taxi currency symbol
        var currencySymbol = ""
        // Falls back to the euro symbol when the trip currency is null or empty, the same fallback
        // updatePrice uses.
        tripDetails.currency?.let {
            currencySymbol = it
        }
        if (currencySymbol.isEmpty()) {
            currencySymbol = getString(R.string.currency_euro_symbol)
        }
        intentExtras["currencySymbol"] = currencySymbol

        tripDetails.tripCompany?.let {
            if (it.name != null) {
                intentExtras["company"] = it.name!!
            }
        }

        tripDetails.tripCompany?.let {
            // Uses the same key as the name above, so whenever tripCompany exists the final value
            // is the company serialized to JSON by Gson.
            intentExtras["company"] = Gson().toJson(it)
        }

        intentExtras[keyPaymentMethod] = tripDetails.paymentMethod

        tripDetails.subscriberId?.let {
            intentExtras["subscriberId"] = it
        }
        tripDetails.subscriberUserId?.let {
            intentExtras["subscriberUserId"] = it
        }
        tripDetails.taxiDriverName?.let {
            intentExtras["driverName"] = it
        }

        // For example, a price of 20.0 is sent as "20.00", or "20,00" in a Spanish locale.
        tripDetails.price?.let {
            valueOriginalPrice = String.format("%.2f", it)
            intentExtras[keyOriginalPrice] = valueOriginalPrice
        }

        // The key and its value are the same literal string.
        intentExtras["comingFromScreen"] = "comingFromScreen"

        return intentExtras
    }

    /**
     * Sending a null taxData, the default, is the resend path. A TaxData comes back from the tax
     * profile screen.
     */
    private fun createInvoice(tripId: String, taxData: TaxData? = null) {
        createInvoicePresenter.createInvoice(tripId, taxData)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful tax profile pick under RC_INVOICE continues. The result must hold a
        // bundle with "taxData" as a JSON string that Gson turns into a TaxData.
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.RC_INVOICE) {
            val gson = Gson()
            val bundle = getDataResult(data!!)!!
            bundle.let {
                val taxDataStr = it.getString("taxData")
                val taxData = gson.fromJson(taxDataStr, TaxData::class.java)

                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                AnalyticsUtils.addEventToAnalytics(
                    firebaseAnalytics,
                    FirebaseAnalyticsMethodValue.REQUEST_INVOICE_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_REQUEST_INVOICE.key
                )

                createInvoice(tripId!!, taxData)
            }
        }
    }

    /**
     * Reloads only when a new intent carries a different trip id. The same id, or none, leaves the
     * screen as it is.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && intent.hasExtra("tripId")) {
            val newTripId = intent.getStringExtra("tripId")
            if (newTripId != tripId) {
                tripId = newTripId
                initiateGettingTripDetails()
            }
        }
    }

    /**
     * A successful re-booking moves to tracking with the new trip's id.
     */
    override fun onCreateTripSuccess(tripId: String) {
        navigateToTrackingScreen(tripId)
    }

    /**
     * Shows the same fixed message whatever the business error says.
     */
    override fun onCreateTripError(businessError: BusinessError) {
        showError(getString(R.string.couldnt_book_same_trip_again))
    }

    private fun navigateToTrackingScreen(tripId: String) {
        var intentExtras =  HashMap<String, String>()
         intentExtras["tripId"] = tripId
        navigateToWithIntentExtras(TrackingActivity::class.java, intentExtras)
    }

    /**
     * Runs after the rules dialog finishes. It puts the returned config on the current request.
     * The street-name check runs only when the subscriber's rules require a to-address; otherwise
     * the trip is created directly.
     */
    private val subscriberRulesDialogListener: SubscriberRulesDialog.SubscriberRulesDialogListener =
        object : SubscriberRulesDialog.SubscriberRulesDialogListener {
            override fun onSubscriberRulesFilled(subscriberConfig: SubscriberConfig) {

                tripSubscriberConfig = subscriberConfig

                createTripRequest.subscriberConfig = tripSubscriberConfig

                if (subscribeRulesPresenter.isSubscriberRuleToAddressRequired(subscriberInfo!!.rules)) {
                    validateStreetNameAndCreateTrip()
                } else {
                    mainPresenter.createTrip(createTripRequest)
                }
                Log.e("SUBSCRIBER CONFIG", Gson().toJson(subscriberConfig))

            }
        }

    /**
     * BaseActivity inflates this layout. The synthetic view references used throughout come from
     * it.
     */
    override fun getContentLayout(): Int {
        return R.layout.activity_trip_details
    }

    /**
     * Required by MainContract.View, but this screen does not use app settings or version errors.
     */
    override fun onGettingAppSettingsSuccess(appSettingsResponse: AppSettingsResponse) {

    }

    override fun onVersionError(error: String?) {

    }
}
