package es.torsator.pidetaxi.screens.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.entities.PaymentMethod
import es.torsator.pidetaxi.entities.PaymentMethods
import es.torsator.pidetaxi.entities.PredictedArea
import es.torsator.pidetaxi.entities.Preference
import es.torsator.pidetaxi.entities.PriceTypeEstimateResponse
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.TaxiMeterEstimateResponse
import es.torsator.pidetaxi.enums.AgreedPriceTypes
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMContract
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMPresenter
import es.torsator.pidetaxi.modules.companies.CompaniesContract
import es.torsator.pidetaxi.modules.favorite.FavoriteContract
import es.torsator.pidetaxi.modules.favorite.FavoritePresenter
import es.torsator.pidetaxi.modules.userinfo.UserInfoMainContract
import es.torsator.pidetaxi.modules.userinfo.UserInfoPresenter
import es.torsator.pidetaxi.screens.location.LocationCommunicator
import es.torsator.pidetaxi.screens.main.dialog.NoteDialogListener
import es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog.OnAddNumberOfPassengersAndBagsClickListener
import es.torsator.pidetaxi.screens.main.numberofpassengerdialog.OnAddNumberOfPassengersClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnActivatePromoClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnAddPromoClickListener
import es.torsator.pidetaxi.screens.main.utils.TripRequestType
import es.torsator.pidetaxi.screens.paymentmethods.OnPaymentMethodSelection
import es.torsator.pidetaxi.screens.preferences.OnPreferencesSelection
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsContract
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.expand
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Main screen acting as view for mPresenter and for the user-info, FCM, favorite and in-progress
 * presenters, and as listener for its dialogs.
 */
class MainActivity : BaseActivity<MainContract.View, MainPresenter>(),
    MainContract.View, CompaniesContract.View,
    UserInfoMainContract.View, RegisterFCMContract.View,
    OnPaymentMethodSelection, OnPreferencesSelection, NoteDialogListener,
    LocationCommunicator, OnAddPromoClickListener, OnActivatePromoClickListener,
    FavoriteContract.View, InProgressTripsContract.View, OnFavoriteNameEnteredListener,
    OnStreetNameEnteredListener, OnAddNumberOfPassengersClickListener,
    OnAddNumberOfPassengersAndBagsClickListener {

    private lateinit var userInfoPresenter: UserInfoPresenter
    private lateinit var registerFCMPresenter: RegisterFCMPresenter
    private lateinit var favoritePresenter: FavoritePresenter

    private var selectedVehiclePreferences: List<Preference>? = null
    private var tripPaymentMethod: String? = null
    /**
     * Null means a ride now; a value makes estimates request a scheduled trip at that time.
     */
    internal var scheduleTimeMilliseconds: Long? = null
    private var tripPickupAddress: Address? = null
    private var tripDestinationAddress: Address? = null
    private var tripSubscriberConfig: SubscriberConfig? = null
    private var tripSubscriberId: String? = null
    private var tripSubscriberUserId: String? = null
    /**
     * Zero means no passenger count has been chosen, and priceTypeEstimate sends no request while
     * it is zero.
     */
    private var tripNumberOfPassengers: Int = 0
    private var taxiMeterEstimateIsBeingCalled: Boolean = false
    /**
     * Keyed by payment method, and values may be null. It is reset to an empty map whenever a new
     * destination is picked.
     */
    internal var priceTypeEstimateResponse: Map<PaymentMethods, PriceTypeEstimateResponse?>? = null
    private var taxiMeterEstimateResponse: TaxiMeterEstimateResponse? = null
    private var userTimestamp: String? = null
    private var paymentMethods: List<PaymentMethod>? = null
    private var map: GoogleMap? = null
    private var radarDisposable: Disposable? = null
    private lateinit var compositeDisposable: CompositeDisposable
    private var favoriteSelected: FavoritePlace? = null
    private var googlePickupLocationIsPopularPlace: Boolean = false
    private var isGooglePopularPlace: Boolean = false
    private var companyId: String? = null
    private var company: Company? = null
    private var lastPredictedArea: PredictedArea? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            showBackButton()
            lastPredictedArea = null
            // The popular-place flag is cleared for every result, and only the two search branches
            // set it again from the bundle.
            isGooglePopularPlace = false
            // A RESULT_OK is expected to come with a data intent; a null one throws here.
            val bundle = getDataResult(data!!)
            val address = Gson().fromJson(
                bundle?.getString("address"), Address::class.java
            )
            // A missing "predictedArea" string gives null from Gson, so the area reset above stays
            // in effect.
            lastPredictedArea = Gson().fromJson(
                bundle?.getString("predictedArea"), PredictedArea::class.java
            )
            // Either a new pickup or a new destination makes the shown estimate obsolete, so the
            // card is hidden before handling the request code.
            val cvTripEstimate: CardView = findViewById(R.id.cvTripEstimate)
            cvTripEstimate.gone()
            when (requestCode) {
                // Destination search
                4 -> {
                    isGooglePopularPlace = bundle?.getBoolean(
                        "isPopularPlace", false
                    ) ?: false
                    // Estimates from the previous destination are dropped, and the price-type map
                    // starts out empty rather than null.
                    taxiMeterEstimateResponse = null
                    priceTypeEstimateResponse = mutableMapOf()
                    val btnRideNow: AppCompatButton = findViewById(R.id.btnRideNow)
                    btnRideNow.enable()
                    tripDestinationAddress = address
                    val vDestinationLocationSeparator: View =
                        findViewById(R.id.vDestinationLocationSeparator)
                    vDestinationLocationSeparator.visible()
                    val rlDestinationLocation: RelativeLayout =
                        findViewById(R.id.rlDestinationLocation)
                    rlDestinationLocation.expand()
                    val cvDestination: CardView = findViewById(R.id.cvDestination)
                    cvDestination.gone()
                    val ivClearDestinationAddress: ImageView =
                        findViewById(R.id.ivClearDestinationAddress)
                    ivClearDestinationAddress.visible()
                    val tvDestinationLocation: TextView =
                        findViewById(R.id.tvDestinationLocation)
                    tvDestinationLocation.text = getPopularPlaceName(address)
                    createMarkerAndZoom(address)
                    // The trip calculator appears only when at least one payment method supports a
                    // fixed price.
                    if (getPaymentMethodSupportingFixedPrice().isNotEmpty()) {
                        showTripCalculator()
                    }
                    val rbFixedPrice: AppCompatRadioButton = findViewById(R.id.rbFixedPrice)
                    // With fixed price selected, null forces a new request. The else path of
                    // priceTypeEstimate only replays a response it is given.
                    if (rbFixedPrice.isChecked)
                        priceTypeEstimate(null)
                    else
                        estimate()
                }
                // Pickup location search
                3 -> {
                    // Runs before the new pickup values are assigned below.
                    resetAll()
                    isGooglePopularPlace = bundle?.getBoolean(
                        "isPopularPlace", false
                    ) ?: false
                    // A missing "actionFavoriteSelected" yields null, which shows the
                    // add-to-favorite icon instead of the remove one.
                    favoriteSelected = Gson().fromJson(
                        bundle?.getString("actionFavoriteSelected"), FavoritePlace::class.java
                    )

                    if (favoriteSelected != null) {
                        val ivRemoveFromFavorite: ImageView =
                            findViewById(R.id.ivRemoveFromFavorite)
                        ivRemoveFromFavorite.visible()
                        val ivAddToFavorite: ImageView = findViewById(R.id.ivAddToFavorite)
                        ivAddToFavorite.gone()
                    } else {
                        val ivRemoveFromFavorite: ImageView =
                            findViewById(R.id.ivRemoveFromFavorite)
                        ivRemoveFromFavorite.gone()
                        val ivAddToFavorite: ImageView = findViewById(R.id.ivAddToFavorite)
                        ivAddToFavorite.visible()
                    }
                    val popularPlaceName = getPopularPlaceName(address)
                    reinitiateRadar()
                    pickupLocationNotConfirmed()
                    // Both branches yield isGooglePopularPlace. The branch only marks a popular
                    // place's building number as "-" before the address is stored.
                    googlePickupLocationIsPopularPlace = if (isGooglePopularPlace) {
                        address.buildingNumber = "-"
                        isGooglePopularPlace
                    } else isGooglePopularPlace
                    tripPickupAddress = address
                    setGlobalPickupLocation(address)
                    val tvCurrentLocation: TextView = findViewById(R.id.tvCurrentLocation)
                    tvCurrentLocation.text = popularPlaceName
                    // The pickup address must carry latitude and longitude, since missing ones
                    // throw here. createMarkerAndZoom skips such an address instead.
                    getMapFragment().changeCameraLocation(
                        LatLng(
                            tripPickupAddress!!.location!!.latitude!!,
                            tripPickupAddress!!.location!!.longitude!!
                        ), false
                    )
                }
            }
        }
    }

    /**
     * Creates the container first, because getVehicles removes from and adds to
     * compositeDisposable, and a lateinit read before assignment throws.
     */
    private fun reinitiateRadar() {
        compositeDisposable = CompositeDisposable()
        getVehicles()
    }

    /**
     * Adds a destination marker only when the address has both coordinates; otherwise nothing
     * happens.
     */
    private fun createMarkerAndZoom(address: Address) {
        if (address.location != null && address.location?.latitude != null && address.location?.longitude != null) {
            getMapFragment().addDestinationMarker(
                LatLng(
                    address.location!!.latitude!!, address.location!!.longitude!!
                )
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Location permission granted
        if (requestCode == 4 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first entry of grantResults is checked, and an empty array, as from an
            // interrupted request, is ignored. This code 4 is a permission request code and is
            // handled apart from the activity result code 4.
            getMapFragment().getMyLocation()
        }
    }

    private fun initUserInfoPresenter() {
        userInfoPresenter = UserInfoPresenter()
        userInfoPresenter.attachView(this as BaseView)
    }

    private fun initRegisterFCMPresenter() {
        registerFCMPresenter = RegisterFCMPresenter()
        registerFCMPresenter.attachView(this as BaseView)
    }

    private fun initFavoritePresenter() {
        favoritePresenter = FavoritePresenter()
        favoritePresenter.attachView(this as BaseView)
    }

    /**
     * These lateinit presenters must exist before registerClientForFCM, getUserInfo or any
     * favorites call, or the access throws UninitializedPropertyAccessException.
     */
    private fun initPresenters() {
        initUserInfoPresenter()
        initRegisterFCMPresenter()
        initFavoritePresenter()
        initInProgressListPresenter()
    }

    private fun initAppSettingsResponse() {
        mPresenter.getAppSettings()
    }

    private fun registerClientForFCM() {
        registerFCMPresenter.registerClientForFCM(this)
    }

    private fun getUserInfo() {
        userInfoPresenter.getUserInfo()
    }

    /*
     * Traemos la tarifa del Viaje
     * */
    internal fun estimate() {
        // The flag is set before the request goes out, so repeated calls while it is true do
        // nothing. No new taxi-meter estimate is requested until it is false again.
        if (tripPickupAddress != null &&
            tripDestinationAddress != null &&
            company?.id != null && !taxiMeterEstimateIsBeingCalled
        ) {
            taxiMeterEstimateIsBeingCalled = true
            val tripDateTime: Int
            val tripScheduleTime: Long?
            val scheduleTimeMilliseconds = scheduleTimeMilliseconds
            if (scheduleTimeMilliseconds != null) {
                tripDateTime = TripRequestType.SCHEDULED.value
                tripScheduleTime = scheduleTimeMilliseconds
            } else {
                tripDateTime = TripRequestType.NOW.value
                tripScheduleTime = null
            }
            // Uses the agreed-price estimate when any supported payment method allows a fixed
            // price, otherwise the plain taxi-meter estimate.
            val agreedPriceType = if (isPriceTypeAllowed(AgreedPriceTypes.FIXED_PRICE))
                AgreedPriceTypes.FIXED_PRICE else null
            if (agreedPriceType != null) {
                mPresenter.estimateWithAgreedPrice(
                    tripPickupAddress!!,
                    tripDestinationAddress!!,
                    company?.id!!,
                    "",
                    null,
                    tripDateTime,
                    tripScheduleTime,
                    userTimestamp,
                    agreedPriceType,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )
            } else {
                mPresenter.estimate(
                    tripPickupAddress!!,
                    tripDestinationAddress!!,
                    company?.id!!
                )
            }
        }
    }

    /**
     * Returns true at the first payment method supported by both company and application that
     * lists the given price type. Returns false when there is no company, no payment methods, or
     * no match.
     */
    private fun isPriceTypeAllowed(agreedPriceType: AgreedPriceTypes): Boolean {
        company?.paymentMethods?.forEach { paymentMethod ->
            if (paymentMethod.isSupportedByCompany && paymentMethod.isSupportedByApplication) {
                paymentMethod.agreedPriceTypes.forEach { priceType ->
                    if (priceType.name == agreedPriceType.toString) return true
                }
            }
        }
        return false
    }

    /*
    * Traemos la tarifa del Viaje
    * */
    private fun priceTypeEstimate(priceTypeEstimateResponse: PriceTypeEstimateResponse?) {
        if (tripPickupAddress != null && tripDestinationAddress != null
            && company?.id != null &&
            tripNumberOfPassengers != 0 && priceTypeEstimateResponse == null
        ) {
            val tripDateTime: Int
            val tripScheduleTime: Long?
            if (scheduleTimeMilliseconds != null) {
                tripDateTime = TripRequestType.SCHEDULED.value
                tripScheduleTime = scheduleTimeMilliseconds
            } else {
                tripDateTime = TripRequestType.NOW.value
                tripScheduleTime = null
            }
            mPresenter.priceTypeEstimate(
                tripPickupAddress!!,
                tripDestinationAddress!!,
                company?.id!!,
                "",
                tripNumberOfPassengers,
                tripDateTime,
                tripScheduleTime,
                userTimestamp,
                AgreedPriceTypes.FIXED_PRICE,
                null,
                tripPaymentMethod,
                tripSubscriberConfig,
                tripSubscriberId,
                tripSubscriberUserId,
                selectedVehiclePreferences,
                null
            )
        } else {
            priceTypeEstimateResponse?.let {
                onPriceTypeEstimateSuccess(
                    it
                )
            }
        }
    }

    /*
     * Traemos todos los vehiculos disponibles segun el radar
     * */
    private fun getVehicles() {
        // The company id is cleared on every radar refresh.
        companyId = null

        // The previous radar subscription is taken out of the container and disposed, so a refresh
        // never leaves two radar streams running.
        radarDisposable?.let { radarDisp ->
            compositeDisposable.remove(radarDisp)
            radarDisp.dispose()
        }

        // Without a pickup address or a map, no new radar subscription is requested.
        if (tripPickupAddress != null && map != null)
            radarDisposable = mPresenter.getRadarDisposable(tripPickupAddress!!, map!!)

        radarDisposable?.let { radarDisp -> compositeDisposable.add(radarDisp) }
    }

}
