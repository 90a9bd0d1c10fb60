package es.torsator.pidetaxi.screens.main

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.entities.FavoritePlaceRequest
import es.torsator.pidetaxi.entities.PriceTypeEstimateResponse
import es.torsator.pidetaxi.entities.Promo
import es.torsator.pidetaxi.entities.TaxiMeterEstimateResponse
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMContract
import es.torsator.pidetaxi.modules.companies.CompaniesContract
import es.torsator.pidetaxi.modules.favorite.FavoriteContract
import es.torsator.pidetaxi.modules.favorite.FavoritePresenter
import es.torsator.pidetaxi.modules.userinfo.UserInfoMainContract
import es.torsator.pidetaxi.screens.location.LocationCommunicator
import es.torsator.pidetaxi.screens.main.dialog.NoteDialogListener
import es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog.OnAddNumberOfPassengersAndBagsClickListener
import es.torsator.pidetaxi.screens.main.numberofpassengerdialog.OnAddNumberOfPassengersClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnActivatePromoClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnAddPromoClickListener
import es.torsator.pidetaxi.screens.paymentmethods.OnPaymentMethodSelection
import es.torsator.pidetaxi.screens.preferences.OnPreferencesSelection
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.FavoriteNameBottomSheet
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsContract
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.CurrencyUtils
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity<MainContract.View, MainPresenter>(), MainContract.View,
        CompaniesContract.View, UserInfoMainContract.View, OnAddPromoClickListener, OnActivatePromoClickListener, LocationCommunicator,
        FavoriteContract.View, OnPreferencesSelection, OnPaymentMethodSelection, InProgressTripsContract.View, OnFavoriteNameEnteredListener,
        RegisterFCMContract.View, OnStreetNameEnteredListener, OnAddNumberOfPassengersClickListener,
        OnAddNumberOfPassengersAndBagsClickListener, NoteDialogListener {

    private lateinit var favoritePresenter: FavoritePresenter

    internal var isScheduledTrip = false
    private var isDestinationMandatory: Boolean? = null
    private var isPickUpConfirmed = false

    private var taxiMeterEstimateIsBeingCalled = false

    private var company: Company? = null
    private var taxiMeterEstimateResponse: TaxiMeterEstimateResponse? = null
    private var promo: Promo? = null

    private var tripPickupAddress: Address? = null
    private var tripDestinationAddress: Address? = null

    private var tripPromoId: String? = null

    private fun pickupLocationConfirmed() {
        disableDraggingMap()
        estimate()
        updateLocationMarker()
        isPickUpConfirmed = true
        btnRideNow.setText(R.string.ride_now)

        // Only an explicit true disables the button. Null leaves it enabled, the same as false.
        if (isDestinationMandatory == true) {
            btnRideNow.disable()
        }

        cvOptions.visible()
        cvDestination.visible()
        bLocation.gone()
        rlUnPaidPaymentsButton.gone()

        getMapFragment().hideDraggingLayout()

        // The date and time row appears only for scheduled trips.
        if (isScheduledTrip)
            rlTimeAndDate.visible()
        showBackButton()

        stopRadar()
    }

    private fun updateLocationMarker() {
        // Moves the marker to the pickup only after the map was dragged. The null checks keep the
        // !! below from throwing.
        if (getMapFragment().isMapDragged() && tripPickupAddress?.location != null
                && tripPickupAddress?.location?.latitude != null && tripPickupAddress?.location?.longitude != null) {
            getMapFragment().updateMyLocationMarker(
                    LatLng(tripPickupAddress?.location?.latitude!!,
                            tripPickupAddress?.location!!.longitude!!))
        }
    }

    private fun enableDraggingMap() {
        getMapFragment().enableDragging()
    }

    private fun disableDraggingMap() {
        getMapFragment().disableDragging()
    }

    override fun onAddPromoClick(promoCode: String) {
        // With no promo loaded, nothing happens and no error is shown. The code match is exact and
        // case-sensitive.
        promo?.let {
            if (it.code.equals(promoCode)) {
                tripPromoId = it.id

                hidePromoViews()
                tvPromoActivated.visible()
            } else {
                showMessage(R.string.error_invalid_promo_code)
            }
        }
    }

    // Unlike onAddPromoClick, no code is compared here.
    override fun onActivatePromoClick() {
        promo?.let {
            this.tripPromoId = it.id
        }

        hidePromoViews()
        tvPromoActivated.visible()
    }

    private fun createFavorite() {
        // The limit is checked before the name sheet opens, so no request is built once it is
        // reached.
        if (!favoritePresenter.isReachedMaxNumOfFavoritePlaces()) {
            // The pickup's map name is the sheet's starting text, so without it the flow stops.
            if (tripPickupAddress?.mapName != null) {
                FavoriteNameBottomSheet.newInstance((tripPickupAddress?.mapName!!),
                        "", "actionCreateFavorite").show(supportFragmentManager,
                        FavoriteNameBottomSheet::class.java.name)
            } else {
                showCouldntProceedError()
            }
        } else {
            showMessage(R.string.msg_reached_max_num_places)
        }
    }

    override fun onCreateFavoriteSuccess(favoritePlace: FavoritePlace) {
        showMessage(R.string.msg_place_added_to_favorite)
        // Swaps the favourite icons so only the remove action shows.
        ivRemoveFromFavorite.visible()
        ivAddToFavorite.gone()
    }

    override fun onFavoriteNameEntered(name: String, actionType: String) {
        val favoritePlaceRequest = FavoritePlaceRequest()
        favoritePlaceRequest.name = name
        // Uses the pickup held when the name is entered, not when the sheet was opened.
        favoritePlaceRequest.address = tripPickupAddress

        // The analytics event is logged before the request, so it counts attempts whether or not
        // creation succeeds.
        FirebaseAnalytics.getInstance(this).let {
            AnalyticsUtils.addEventToAnalytics(it,
                    FirebaseAnalyticsMethodValue.FAVORITE_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_FAVORITE_ADD.key)

        }
        this.favoritePresenter.createFavorite(favoritePlaceRequest)

    }

    override fun onEstimateWithAgreedPriceSuccess(priceTypeEstimate: PriceTypeEstimateResponse) {
        // Each estimate callback clears the flag that marks a request in flight.
        taxiMeterEstimateIsBeingCalled = false

        val currency = CurrencyUtils.checkAndGetCurrencySymbol(company?.currency, this)
        // Uses the default locale, so 12.5 shows as "12.50" or "12,50". The currency symbol is
        // appended after a space.
        val price = String.format("%.2f", priceTypeEstimate.price)
        val fare = price + " " + currency

        // Wraps the agreed price in the taximeter shape so later code reads one type. Here price
        // holds the formatted fare with its symbol, not a bare number.
        taxiMeterEstimateResponse = TaxiMeterEstimateResponse(fare,
                priceTypeEstimate.distance, priceTypeEstimate.distanceUnit, priceTypeEstimate.eta, priceTypeEstimate.route)

        estimationLabel.text = getString(R.string.label_taximeter_price)
        trip_fare_label.text = getString(R.string.trip_fare)
        tvTripFare.text = fare

        // A missing distance or ETA blanks the field, so a previous estimate's value is not left
        // on screen.
        if (priceTypeEstimate.distance != null) {
            tvTripDistance.text = String.format(getString(R.string.format_distance),
                    priceTypeEstimate.distance.toString(), priceTypeEstimate.distanceUnit)
        } else {
            tvTripDistance.text = ""
        }
        if (priceTypeEstimate.eta != null) {
            tvTripETA.text = priceTypeEstimate.eta
        } else {
            tvTripETA.text = ""
        }

        showPriceEstimate()
        cvTripEstimate.visible()
    }

    override fun onEstimateWithAgreedPriceFailed() {
        // Falls back to the taximeter estimate when the agreed-price request fails. Pickup,
        // destination and company id must all be set by now, because !! throws if any is null. The
        // busy flag stays set, since a new request starts.
        mPresenter.estimate(tripPickupAddress!!, tripDestinationAddress!!, company?.id!!)
    }

    override fun onEstimateSuccess(taxiMeterEstimateResponse: TaxiMeterEstimateResponse) {
        taxiMeterEstimateIsBeingCalled = false

        this.taxiMeterEstimateResponse = taxiMeterEstimateResponse

        estimationLabel.text = getString(R.string.label_taximeter_price)
        trip_fare_label.text = getString(R.string.trip_fare)
        // The taximeter price arrives as text and gets a decimal comma, so "12.50" shows as
        // "12,50".
        tvTripFare.text = taxiMeterEstimateResponse.price.replace('.', ',')

        if (taxiMeterEstimateResponse.distance != null) {
            tvTripDistance.text = String.format(getString(R.string.format_distance),
                    taxiMeterEstimateResponse.distance.toString(), taxiMeterEstimateResponse.distanceUnit)
        } else {
            tvTripDistance.text = ""
        }
        if (taxiMeterEstimateResponse.eta != null) {
            tvTripETA.text = taxiMeterEstimateResponse.eta
        } else {
            tvTripETA.text = ""
        }

        showPriceEstimate()
        cvTripEstimate.visible()
    }

    override fun onEstimateFailed() {
        taxiMeterEstimateIsBeingCalled = false

        // The estimate card is hidden only while the taximeter option is selected. Other price
        // options keep it shown.
        if (rbTaxiMeter.isChecked) {
            cvTripEstimate.gone()
        }
    }

}
