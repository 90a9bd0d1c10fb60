package es.torsator.pidetaxi.screens.main

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import com.google.android.gms.maps.GoogleMap
import com.google.gson.Gson
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.PredictedArea
import es.torsator.pidetaxi.entities.Preference
import es.torsator.pidetaxi.entities.Promo
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.enums.AgreedPriceTypes
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMContract
import es.torsator.pidetaxi.modules.companies.CompaniesContract
import es.torsator.pidetaxi.modules.favorite.FavoriteContract
import es.torsator.pidetaxi.modules.userinfo.UserInfoMainContract
import es.torsator.pidetaxi.screens.location.LocationCommunicator
import es.torsator.pidetaxi.screens.main.dialog.NoteDialogListener
import es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog.OnAddNumberOfPassengersAndBagsClickListener
import es.torsator.pidetaxi.screens.main.numberofpassengerdialog.OnAddNumberOfPassengersClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnActivatePromoClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnAddPromoClickListener
import es.torsator.pidetaxi.screens.main.utils.TripRequestType
import es.torsator.pidetaxi.screens.paymentmethods.OnPaymentMethodSelection
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.preferences.OnPreferencesSelection
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsContract
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsPresenter
import es.torsator.pidetaxi.utils.LocationUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible

class MainActivity :
    BaseActivity<MainContract.View, MainPresenter>(),
    MainContract.View,
    CompaniesContract.View,
    UserInfoMainContract.View,
    RegisterFCMContract.View,
    OnPaymentMethodSelection,
    OnPreferencesSelection,
    NoteDialogListener,
    LocationCommunicator,
    OnAddPromoClickListener,
    OnActivatePromoClickListener, FavoriteContract.View, InProgressTripsContract.View,
    OnFavoriteNameEnteredListener, OnStreetNameEnteredListener, OnAddNumberOfPassengersClickListener, OnAddNumberOfPassengersAndBagsClickListener {

    private var map: GoogleMap? = null
    private var companyId: String? = null
    private var tripPickupAddress: Address? = null
    private var tripDestinationAddress: Address? = null
    private var tripPaymentMethod: String? = null
    private var tripPromoId: String? = null
    private var tripSubscriberId: String? = null
    private var tripSubscriberUserId: String? = null
    private var tripSubscriberPassword: String? = null
    private var tripSubscriberConfig: SubscriberConfig? = null
    private var tripAgreedPrice: Double? = null
    private var tripRouteId: Int? = null
    private var tripNumberOfPassengers = 0
    private var pickUpNote: String? = null
    private var tripNumberOfBags: Int? = null
    private var isPickUpConfirmed = false
    private var lastPredictedArea: PredictedArea? = null
    private var promo: Promo? = null
    private var googlePickupLocationIsPopularPlace = false
    private var isGooglePopularPlace = false
    private var userTimestamp: String? = null
    // Selected credit card at the time of trip request
    private var selectedCreditCard: CreditCardInfo? = null
    private var selectedPayPalAccount: PayPalInfo? = null
    private var selectedVehiclePreferences: List<Preference>? = null
    internal var isScheduledTrip = false
    private var company: Company? = null
    internal var scheduleTimeMilliseconds: Long? = null
    private lateinit var inProgressTripsPresenter: InProgressTripsPresenter

    private val TAG = javaClass.simpleName

    private fun clearVehicles() {
        getMapFragment().clearVehicles()
    }

    private fun startObservingRadar() {
        // Bound to this activity's lifecycle, so radar updates stop when the activity is
        // destroyed.
        getRadarLiveData().observe(this, Observer { vehicles ->
            Log.e("Vehicles", Gson().toJson(vehicles))
            getMapFragment().updateRadarVehicles(vehicles)
        })
    }

    override fun onLocationPicked(address: Address) {
        Log.e("LOCATION PICKED", "LOCATION PICKED")
        // A newly picked location starts as not a favorite: the add icon is shown and the remove
        // icon is hidden.
        val addToFavoriteIcon = findViewById<ImageView>(R.id.ivAddToFavorite)
        addToFavoriteIcon.visible()
        val removeFromFavoriteIcon = findViewById<ImageView>(R.id.ivRemoveFromFavorite)
        removeFromFavoriteIcon.gone()

        tripPickupAddress = address
        companyId = null
        // Cleared before getPopularPlaceName runs, so the name shown here is always the trimmed
        // mapName. A null mapName throws.
        lastPredictedArea = null
        setGlobalPickupLocation(address)
        val finalName = getPopularPlaceName(address)

        val currentLocationView = findViewById<TextView>(R.id.tvCurrentLocation)
        currentLocationView.text=finalName
        // The radar is only restarted while the pickup is unconfirmed.
        if (!isPickUpConfirmed) {
            pickupLocationNotConfirmed()
            Log.e("duplicate action ", "reset ui")
            reinitiateRadar()
        }
    }

    private fun getPopularPlaceName(address: Address): String {
        val name = address.mapName!!.trim()
        val predictedAreaName = lastPredictedArea?.structuredFormatting?.mainText
        // The prediction's main text is used only when the place is a popular place and a
        // prediction with main text exists.
        return if (isGooglePopularPlace && predictedAreaName != null) predictedAreaName else name
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        getMapFragment().pickLocation()
        // Own location is only requested once permission is held. Otherwise the permission prompt
        // is shown instead.
        if (LocationUtils.checkIfHaveLocationPermission(this)) {
            getMapFragment().getMyLocation()
        } else {
            LocationUtils.requestForSpecificPermission(this)
        }
    }

    private fun getCompany(lat: Double, lng: Double, companyId: String? = null) {
        // Payment options are disabled and promo and schedule views are reset before the lookup,
        // so nothing from the previous company shows while the result is pending.
        enablePaymentOptionsButtons(false)
        updateUIToDefault()
        getCompaniesPresenter().getCompany(lat, lng, companyId)

    }

    private fun updateUIToDefault() {
        hidePromoViews()
        hideScheduledViews()
        showRideNowView()
    }

    internal fun showScheduledViews() {
        val locationCard  = findViewById<CardView>(R.id.bLocation)
        locationCard.gone()
        val scheduleTimeLayout = findViewById<RelativeLayout>(R.id.rlTimeAndDate)
        scheduleTimeLayout.visible()
        val layoutResetBookScheduled = findViewById<LinearLayout>(R.id.layoutResetBookScheduled)
        layoutResetBookScheduled.visible()

    }

    private fun showRideNowView() {
        val layoutRideNow = findViewById<LinearLayout>(R.id.layoutRideNowSchedule)
        layoutRideNow.visible()

    }

    private fun hideScheduledViews() {
        val locationCard = findViewById<CardView>(R.id.bLocation)
        locationCard.visible()
        val scheduleTimeLayout = findViewById<RelativeLayout>(R.id.rlTimeAndDate)
        scheduleTimeLayout.gone()
        val scheduleTimeView = findViewById<TextView>(R.id.tvScheduleTime)
        // The scheduled time text is cleared so a stale time is not shown when the schedule views
        // reappear.
        scheduleTimeView.text=""
        val layoutResetBookScheduled = findViewById<LinearLayout>(R.id.layoutResetBookScheduled)
        layoutResetBookScheduled.gone()
    }

    internal fun hideRideNowView() {
        val layoutRideNow = findViewById<LinearLayout>(R.id.layoutRideNowSchedule)
        layoutRideNow.gone()
    }

    private fun hidePromoViews() {
        val addPromoView = findViewById<PideTaxiTextView>(R.id.tvAddPromo)
        addPromoView.gone()
        val activatePromoView = findViewById<PideTaxiTextView>(R.id.tvActivatePromo)
        activatePromoView.gone()
        val promoActivatedView = findViewById<PideTaxiTextView>(R.id.tvPromoActivated)
        promoActivatedView.gone()
    }

    private fun createTripRequestModel(): CreateTripRequest {
        val createTripRequest = CreateTripRequest()
        createTripRequest.companyId = company?.id
        // The booking type follows scheduleTimeMilliseconds: any non-null value makes it SCHEDULED
        // with that time as bookingDate, and null makes it NOW.
        scheduleTimeMilliseconds?.let {
            createTripRequest.bookingType = TripRequestType.SCHEDULED.value
            createTripRequest.bookingDate = scheduleTimeMilliseconds
        } ?: run {
            createTripRequest.bookingType = TripRequestType.NOW.value
        }
        createTripRequest.paymentMethod = tripPaymentMethod
        selectedCreditCard?.let {
            createTripRequest.paymentId = selectedCreditCard?.id
        }
        // Runs after the credit-card block, so when both a card and a PayPal account are selected,
        // the PayPal id is the paymentId that is sent.
        selectedPayPalAccount?.let {
            createTripRequest.paymentId = selectedPayPalAccount?.id
        }
        selectedVehiclePreferences?.let {
            createTripRequest.vehiclePreferences = it
        }
        createTripRequest.pickupAddress = tripPickupAddress
        createTripRequest.userTimezone = userTimestamp
        createTripRequest.destinationAddress = tripDestinationAddress

        // For a pickup that is a popular place, the building number on the request's pickup
        // address is forced to "-".
        if (googlePickupLocationIsPopularPlace) {
            createTripRequest.pickupAddress?.buildingNumber = "-"
        }
        pickUpNote?.let { createTripRequest.remarks = it }
        // Agreed price, route and passenger count are only sent when the fixed-price radio button
        // is checked. Otherwise those request fields are left at their defaults even if values are
        // stored.
        if (findViewById<AppCompatRadioButton>(R.id.rbFixedPrice).isChecked) {
            createTripRequest.agreedPrice = tripAgreedPrice
            createTripRequest.routeId = tripRouteId
            createTripRequest.numberOfPassengers = tripNumberOfPassengers
            createTripRequest.agreedPriceType = AgreedPriceTypes.FIXED_PRICE.toString
        }
        tripPromoId?.let {
            createTripRequest.promoId = tripPromoId
        }
        tripSubscriberId?.let {
            createTripRequest.subscriberId = tripSubscriberId
        }
        tripSubscriberUserId?.let {
            createTripRequest.subscriberUserId = tripSubscriberUserId
        }
        tripSubscriberPassword?.let {
            createTripRequest.subscriberPassword = tripSubscriberPassword
        }
        // For subscriber payments the request always carries non-blank remarks ("-" when none were
        // entered) and a non-null subscriberConfig, falling back to an empty SubscriberConfig.
        if (createTripRequest.paymentMethod == PaymentType.SUBSCRIBER.type) {
            if (createTripRequest.remarks.isNullOrBlank()) {
                createTripRequest.remarks = "-"
            }
            tripSubscriberConfig?.let {
                createTripRequest.subscriberConfig = it
            }
            if (createTripRequest.subscriberConfig == null) {
                createTripRequest.subscriberConfig = SubscriberConfig()
            }
        }
        return createTripRequest
    }

    private fun isNotesNeeded(createTripRequest: CreateTripRequest): Boolean {
        return getMPresenter().isNotesNeeded(createTripRequest, tripPaymentMethod)
    }

    private fun initInProgressListPresenter() {
        // Must run before createTrip takes the ride-now branch. Reading the lateinit presenter
        // earlier throws.
        inProgressTripsPresenter = InProgressTripsPresenter()
        inProgressTripsPresenter.attachView(this)
    }

    /**
     * The pickup street name is checked before the destination's. A missing destination is
     * allowed, but a destination without a street name is not. Only one sheet is shown per call.
     */
    private fun validateStreetNameAndCreateTrip() {
        if (tripPickupAddress?.streetName.isNullOrBlank()) {
            StreetNameBottomSheet.newInstance("pickupAddress").show(
                supportFragmentManager,
                StreetNameBottomSheet::class.java.name
            )
            return
        }
        if (tripDestinationAddress != null && tripDestinationAddress?.streetName.isNullOrBlank()) {
            StreetNameBottomSheet.newInstance("destinationAddress").show(
                supportFragmentManager,
                StreetNameBottomSheet::class.java.name
            )
            return
        } else {
            createTrip()
        }
    }

    /**
     * The type strings must match those passed to StreetNameBottomSheet.newInstance. Validation
     * re-runs afterwards, so the user is prompted again until every required street name is
     * filled, and only then is the trip created.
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

    private fun createTrip() {
        val createTripRequest = createTripRequestModel()

        // The note dialog takes priority: no trip is created until the presenter no longer asks
        // for notes.
        if (isNotesNeeded(createTripRequest)) {
            showNoteDialog()
            return
        }
        // An active promo blocks a scheduled trip whose time falls after the promo's endDate, but
        // only for PayPal or credit-card payment. For example, endDate "1000" with a schedule time
        // of 2000 shows the error dialog and aborts. The check is skipped when endDate does not
        // parse as a Long.
        scheduleTimeMilliseconds?.let {
            val num = promo?.endDate?.toLongOrNull()
            num?.let {
                val promoActivatedView = findViewById<PideTaxiTextView>(R.id.tvPromoActivated)
                if (promoActivatedView.visibility == View.VISIBLE &&
                    promo?.endDate!!.toLong() < scheduleTimeMilliseconds!!
                ) {
                    val promoActivatedView = findViewById<PideTaxiTextView>(R.id.tvPromoActivated)
                    if (promoActivatedView.visibility == View.VISIBLE && (tripPaymentMethod == PaymentType.PAY_PAL.type || tripPaymentMethod == PaymentType.CREDIT_CARD.type)) {
                        showScheduleDateNotWithinPromoErrorDialog()
                        return
                    }
                }
            }
        }
        // This branch follows isScheduledTrip, not scheduleTimeMilliseconds. A trip booked now
        // first loads page 1 of the in-progress trips, and a scheduled trip goes straight to
        // booking.
        if (!isScheduledTrip) {
            inProgressTripsPresenter.getInProgressTrips(1)
        } else {
            initiateBookingTrip()
        }
    }

    fun initiateBookingTrip() {
        // The request is rebuilt from the current state rather than reusing the one built in
        // createTrip.
        val createTripRequest = createTripRequestModel()
        Log.d(TAG, ">>> InitiateBookingTrip!")
        getMPresenter().createTrip(createTripRequest)
        // tripNumberOfBags is cleared once each request has been handed to the presenter.
        tripNumberOfBags = null
    }

}
