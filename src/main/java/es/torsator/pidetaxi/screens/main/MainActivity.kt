/*
 * Drives booking a taxi from a map, from choosing the pickup point to creating the trip. The user
 * picks a pickup, confirms it to load the serving company, then may add a destination, payment
 * method, preferences, schedule, promo and fixed-price details before booking. Presenters (main,
 * companies, user info, FCM registration, favorites, in-progress trips) are called from here and
 * answer through the View callbacks this activity implements, so control goes out through a
 * presenter call and comes back in an on…Success or on…Failed method. All trip data sits in
 * mutable fields that those callbacks share. createTripRequestModel reads them at booking time,
 * and clearAllData and resetAll wipe them. isPickUpConfirmed splits the flow into two phases: a
 * draggable map with the vehicle radar running, then a fixed pickup with the estimate and booking
 * controls.
 */
package es.torsator.pidetaxi.screens.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.GoogleMap
import com.google.gson.Gson
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.AreaConfig
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.PaymentMethod
import es.torsator.pidetaxi.entities.PaymentMethods
import com.nexusgeographics.suggest.model.SuggestItem
import es.torsator.pidetaxi.entities.Preference
import es.torsator.pidetaxi.entities.PriceTypeEstimateResponse
import es.torsator.pidetaxi.entities.Promo
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.TaxiMeterEstimateResponse
import es.torsator.pidetaxi.entities.ZoneConfig
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMContract
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMPresenter
import es.torsator.pidetaxi.modules.companies.CompaniesContract
import es.torsator.pidetaxi.modules.companies.CompaniesPresenter
import es.torsator.pidetaxi.modules.favorite.FavoriteContract
import es.torsator.pidetaxi.modules.favorite.FavoritePresenter
import es.torsator.pidetaxi.modules.userinfo.UserInfoMainContract
import es.torsator.pidetaxi.modules.userinfo.UserInfoPresenter
import es.torsator.pidetaxi.screens.location.LocationCommunicator
import es.torsator.pidetaxi.screens.location.LocationFragment
import es.torsator.pidetaxi.screens.main.dialog.NoteDialogListener
import es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog.OnAddNumberOfPassengersAndBagsClickListener
import es.torsator.pidetaxi.screens.main.numberofpassengerdialog.OnAddNumberOfPassengersClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnActivatePromoClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnAddPromoClickListener
import es.torsator.pidetaxi.screens.paymentmethods.OnPaymentMethodSelection
import es.torsator.pidetaxi.screens.paymentmethods.PaymentMethodBottomSheet
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.preferences.OnPreferencesSelection
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesDialog
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesPresenter
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsContract
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsPresenter
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.TimeZone
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.cardview.widget.CardView
import com.google.firebase.analytics.FirebaseAnalytics
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.enums.AgreedPriceTypes
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.screens.payments.unpaid_trips_listing.UnpaidTripsListActivity
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.CallUtils
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.LocationUtils
import es.torsator.pidetaxi.utils.extensions.invisible
import android.widget.Button
import android.widget.TableLayout
import com.google.gson.reflect.TypeToken
import es.torsator.pidetaxi.entities.Location
import es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog.AddNumberOfPassengersAndBagsDialog
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils
import es.torsator.pidetaxi.screens.preferences.PreferencesBottomSheet
import es.torsator.pidetaxi.screens.searchlocation.google.search.SearchLocationActivity
import android.app.Activity
import android.content.pm.PackageManager
import com.google.android.gms.maps.model.LatLng
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.screens.main.utils.TripRequestType
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.expand
import androidx.lifecycle.Observer
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.entities.UserResponse
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.language.LocaleManager
import kotlinx.android.synthetic.main.activity_base.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.nav_header_main.*
import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.CompanyResponse
import es.torsator.pidetaxi.screens.payments.utils.CardBrand
import android.app.TimePickerDialog
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.customcomponents.dialogs.TaxiDatePicker
import es.torsator.pidetaxi.screens.main.dialog.NoteNoAddressDialog
import es.torsator.pidetaxi.screens.main.numberofpassengerdialog.AddNumberOfPassengersDialog
import es.torsator.pidetaxi.screens.main.promodialog.ActivatePromoDialog
import es.torsator.pidetaxi.screens.main.promodialog.AddPromoDialog
import es.torsator.pidetaxi.screens.payBeforeTracking.PayBeforeTrackingActivity
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.utils.CurrencyUtils
import es.torsator.pidetaxi.utils.extensions.getDate
import java.util.Calendar
import java.util.HashMap
import es.torsator.pidetaxi.entities.FavoritePlaceRequest
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.FavoriteNameBottomSheet
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ActivityNotFoundException
import android.net.Uri
import es.torsator.pidetaxi.entities.VehicleResponse
import es.torsator.pidetaxi.screens.main.radar.RadarLiveData
import es.torsator.pidetaxi.utils.extensions.hideKeyboard

/**
 * The activity implements every dialog, bottom-sheet and presenter listener itself, so each picker
 * or dialog reports straight back into the trip fields below rather than through separate listener
 * objects.
 */
class MainActivity : BaseActivity<MainContract.View, MainPresenter>(), MainContract.View,
    CompaniesContract.View, UserInfoMainContract.View, RegisterFCMContract.View, OnPaymentMethodSelection ,
    OnPreferencesSelection, NoteDialogListener, LocationCommunicator, OnAddPromoClickListener,
    OnActivatePromoClickListener, FavoriteContract.View, InProgressTripsContract.View,
    OnFavoriteNameEnteredListener, OnStreetNameEnteredListener, OnAddNumberOfPassengersClickListener,
    OnAddNumberOfPassengersAndBagsClickListener {

    private val TAG = "MainActivity"

    /**
     * Looked up once on first use, which is init() in onCreate after super.onCreate has set the
     * content view; the cast fails if the fragment under R.id.map is not a LocationFragment.
     */
    private val mapFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.map) as LocationFragment
    }

    /**
     * Cache of fixed-price estimates, filled by savePriceTypeEstimate and read by
     * updatePriceTypeEstimate. It is replaced by a new empty map whenever the destination,
     * passenger count or bag count changes, because a cached price was computed for the old
     * values.
     */
    private var priceTypeEstimates: MutableMap<PaymentMethods, PriceTypeEstimateResponse?> = mutableMapOf()


    /**
     * Shared radar stream; startObservingRadar pushes each vehicle list it emits onto the map.
     */
    private val radarLiveData by lazy {
        RadarLiveData.instance
    }
    /**
     * The current radar subscription from the presenter. getVehicles replaces it and also adds it
     * to compositeDisposable, so stopRadar can end it either way.
     */
    private var radarDisposable : Disposable? = null
    /**
     * Created in reinitiateRadar and disposed in stopRadar. A disposed CompositeDisposable
     * immediately disposes anything added to it later, so a new one is made each time the radar
     * restarts.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Set true in pickupLocationConfirmed and false in pickupLocationNotConfirmed. It decides
     * whether Ride Now fetches the company or books the trip, and whether onResume restarts the
     * radar.
     */
    private var isPickUpConfirmed = false


    /**
     * The same receiver instance is registered in onResume and unregistered in onPause, which the
     * lazy delegate guarantees.
     */
    private val mainReceiver by lazy {
        MainActivityReceiver()
    }

    private val stopRadarReceiver by lazy {
        StopRadarReceiver()
    }

    /**
     * Attached in onCreate before init() wires the Ride Now button, whose first tap calls
     * getCompany on it.
     */
    private val companiesPresenter by lazy {
        CompaniesPresenter()
    }


    /**
     * Epoch milliseconds of the chosen pickup time, set only by openTimePicker. When it is
     * non-null, estimates and the trip request use the SCHEDULED booking type and send this value.
     */
    var scheduleTimeMilliseconds: Long? = null
    /**
     * Chooses the booking path in createTrip: scheduled trips skip the in-progress trips check. It
     * also makes pickupLocationConfirmed show the date row.
     */
    private var isScheduledTrip = false
    /**
     * The company's scheduling flag. getDataFromCompany shows the calendar icon only when this is
     * true and areaConfig also allows scheduling.
     */
    private var canScheduleTrip: Boolean? = null

    private var company: Company? = null
    /**
     * Kept apart from company. The radar response sets it in onGettingVehiclesSuccess,
     * getDataFromCompany sets it, and a new pickup clears it. It is passed to getCompany and to
     * the search screen.
     */
    private var companyId: String? = null
    /**
     * The subscriber data for the chosen account, built by getDesiredSubscriberInfo.
     * handleCreateTrip reads its rules, and it is null unless the subscriber method was selected.
     */
    private var subscriberInfo: SubscriberDataAccount? = null
    private var subscriberPaymentMethod: String? = null
    private var selectedSubscriberAccount: SubscriberDataAccount? = null
    private var isAppSubscriberSupported = false
    private var isCompanySubscriberSupported = false
    /**
     * Replaced only when a company response carries an area config. Until then this default
     * instance answers the Ride Now canBookTrip check and the calendar canScheduleTrip check.
     */
    private var areaConfig: AreaConfig = AreaConfig(true, true)
    /**
     * Null until a company response brings one. Its bags and passengers flags gate fixed-price
     * booking, and onCreateTripSuccess reads its payment methods to decide prepayment.
     */
    private var zoneConfig: ZoneConfig? = null

    /**
     * Set in onMapReady. getVehicles starts no radar while it is still null.
     */
    private var map: GoogleMap? = null

    private var paymentMethodBottomSheet: PaymentMethodBottomSheet? = null
    /**
     * True from showPaymentMethodBottomSheet until the sheet reports its dismissal.
     * onGettingUserInfoSuccess reopens the sheet while it is true, and user info is fetched again
     * on every onResume.
     */
    private var paymentBottomSheetWasShown = false
    private lateinit var registerFCMPresenter: RegisterFCMPresenter
    private lateinit var userInfoPresenter: UserInfoPresenter
    private lateinit var favoritePresenter: FavoritePresenter
    private lateinit var inProgressTripsPresenter: InProgressTripsPresenter
    /**
     * Both this and gotUserInfo must be true before checkTaxiOnTheFlyOption changes the menu item.
     * gotUserInfo goes back to false on each onResume until the new user info arrives.
     */
    private var gotAppSettings = false
    private var gotUserInfo = false
    /**
     * The device's default time zone ID, captured once in onCreate and sent with estimates and
     * trip requests.
     */
    private var userTimezone: String? = null

    /**
     * The last taximeter estimate. Switching back to the taximeter radio button shows it again
     * without a new request. Changing the destination nulls it.
     */
    private var taxiMeterEstimateResponse : TaxiMeterEstimateResponse? = null
    /**
     * Stops estimate() from starting a second request while one is in flight. onEstimateSuccess,
     * onEstimateWithAgreedPriceSuccess and onEstimateFailed reset it.
     */
    private var taxiMeterEstimateIsBeingCalled = false
    /**
     * These company flags stay null until a company loads. They are compared with == true or ==
     * false, so null means neither.
     */
    private var hasCalculator: Boolean? = null
    private var isDestinationMandatory: Boolean? = null
    private var sendTaxProfileDataToDispatcher: Boolean? = null

    //internal trip data
    private var paymentMethods: List<PaymentMethod>? = null
    /**
     * Holds a PaymentType.type string. initDefaultPaymentMethod starts it at cash, and
     * onPaymentMethodSelected replaces it.
     */
    private var tripPaymentMethod: String? = null
    /**
     * This and the next two fields exist only to be shown on the tracking or pay-before-tracking
     * screen after booking.
     */
    private var tripPaymentCardBrand: String? = null
    private var tripPaymentLastThreeNumbers: String? = null
    private var tripUserPayPalEmail: String? = null
    private var tripPickupAddress: Address? = null
    private var tripDestinationAddress: Address? = null
    private var previousDestination: Address? = null
    /**
     * Starts at 1 and goes back to 1 whenever the pickup becomes unconfirmed. A value of 0 makes
     * the fixed-price flow ask for passengers first and blocks priceTypeEstimate.
     */
    private var tripNumberOfPassengers = 1
    /**
     * Null means no bag count has been entered. With fixed price on and bags mandatory, Ride Now
     * opens the count dialog while it is null. It is cleared after every booking request.
     */
    private var tripNumberOfBags: Int? = null
    /**
     * Only the passenger dialog sets this to true. onResume and handleCreateTrip set it back to
     * false, so a zone with mandatory passengers asks again on each Ride Now.
     */
    private var hasInsertedPassengers: Boolean? = false
    /**
     * Set by the promo dialogs and cleared by clearPromo. It is sent as promoId only when
     * non-null.
     */
    private var tripPromoId: String? = null
    /**
     * The route returned with a fixed-price estimate. It goes into the request together with
     * tripAgreedPrice, and only when fixed price is checked.
     */
    private var tripRouteId: Int? = null
    private var tripSubscriberConfig: SubscriberConfig? = null
    private var tripSubscriberId: String? = null
    private var tripSubscriberPassword: String? = null
    private var tripSubscriberUserId: String? = null
    /**
     * Worked out in onCreateTripSuccess from the zone's credit-card fixed-price payment time. When
     * true, the fixed-price credit-card trip goes to the pay-before-tracking screen.
     */
    private var isTripPrepaid: Boolean? = null
    /**
     * The pickup remark, set from the preferences sheet or the note dialog, and sent as the
     * request's remarks.
     */
    private var pickUpNote: String? = null

    // Selected credit card at the time of trip request
    private var selectedCreditCard: CreditCardInfo? = null
    private var selectedPayPalAccount: PayPalInfo? = null
    /**
     * The company's promo as picked by the presenter. updatePromoLayout uses whether it has a code
     * to choose between the add and activate entries.
     */
    private var promo: Promo? = null
    /**
     * vehiclePreferences is what the company offers, after the presenter's filter.
     * selectedVehiclePreferences is the user's choice and is also part of the fixed-price cache
     * key.
     */
    private var vehiclePreferences: List<Preference>? = null
    private var selectedVehiclePreferences: List<Preference>? = null
    /**
     * The favorite matching the current pickup, if any. It decides whether the add or the remove
     * favorite icon is shown, and it is what the remove icon deletes.
     */
    private var favoriteSelected: FavoritePlace? = null


    /**
     * isGooglePopularPlace describes only the latest search result. This flag keeps that fact for
     * the pickup so that createTripRequestModel can set the pickup building number to "-".
     */
    private var googlePickupLocationIsPopularPlace : Boolean = false
    private var isGooglePopularPlace = false

    private var tripAgreedPrice : Double? = null
    private var denySimultaneousTrips: Boolean? = null
    /**
     * The predicted area from the latest search result. getPopularPlaceName shows its body instead
     * of the address name when the result was a popular place.
     */
    private var lastPredictedArea : SuggestItem? = null

    /**
     * Used only for its rule checks and for building subscriber info. It is never attached to a
     * view here.
     */
    private var subscribeRulesPresenter: SubscriberRulesPresenter = SubscriberRulesPresenter()

    override var toolbarType: ToolbarType = ToolbarType.NO_TOOLBAR

    override var mPresenter: MainPresenter = MainPresenter()

    /**
     * Called after the user fills in the subscriber rules. It stores the config and goes back into
     * street-name validation, so the rules dialog is one step in the handleCreateTrip chain.
     */
    private val subscriberRulesDialogListener = object : SubscriberRulesDialog.SubscriberRulesDialogListener {
        override fun onSubscriberRulesFilled(subscriberConfig: SubscriberConfig) {
            tripSubscriberConfig = subscriberConfig
            validateStreetNameAndCreateTrip()
            Log.e("SUBSCRIBER CONFIG", Gson().toJson(subscriberConfig))
        }
    }

    /**
     * The dialog cannot be cancelled, so logging out is the only way on when user info cannot be
     * loaded.
     */
    override fun onGettingUserInfoError() {
        DialogUtils.showDialogWithActionNotCancelable(this,
            getString(R.string.error_couldnt_fetch_user_info_data),
            object : ConfirmationDialogListener {
                override fun onClick() {
                    logout()
                }
            })
    }

    /**
     * fullScreenWindow runs before super.onCreate, since Android requires requestWindowFeature to
     * be called before content is added. initPresenters runs before registerClientForFCM because
     * that call uses the lateinit FCM presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        fullScreenWindow()
        super.onCreate(savedInstanceState)
        companiesPresenter.attachView(this)
        initViews()
        initPresenters()
        init()
        startObservingRadar()
        initAppSettingsResponse()
        registerClientForFCM()
        userTimezone = TimeZone.getDefault().id
    }



    /**
     * Resets the per-visit flags and refreshes user info. It restarts the radar only while the
     * pickup is still unconfirmed and re-checks unpaid trips. The receivers registered here are
     * removed in onPause, so the broadcasts are handled only while the screen is in the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        gotUserInfo = false
        hasInsertedPassengers = false
        getUserInfo()
        if (!isPickUpConfirmed) {
            reinitiateRadar()
        }
        updateSubscriberInfoList()
        checkUnpaidTrips()
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mainReceiver, IntentFilter().apply {
                addAction("es.torsator.pidetaxi.tripNeedsToBePaid")
                addAction("es.torsator.pidetaxi.tripBookingFailed")
                addAction("es.torsator.pidetaxi.tripBookingFailedUserBlocked")
                addAction("es.torsator.pidetaxi.tripBookingFailedDestinationMandatory")
                addAction("es.torsator.pidetaxi.tripScheduledBookedFailed")
            }
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            stopRadarReceiver, IntentFilter().apply {
                addAction("es.torsator.pidetaxi.stopRadar")
            }
        )
    }

    /**
     * LocalStorage's unpaid-trip list drives the unpaid-payments button: visible when the list has
     * entries, gone when it is empty.
     */
    private fun checkUnpaidTrips(){
        if (LocalStorage.getUnPaidTripsList().size > 0){
            findViewById<RelativeLayout>(R.id.rlUnPaidPaymentsButton).visible()
        }else{
            findViewById<RelativeLayout>(R.id.rlUnPaidPaymentsButton).gone()
        }
    }

    /**
     * Mirrors onResume: it clears vehicle markers, stops the radar and unregisters both receivers.
     */
    override fun onPause() {
        super.onPause()
        clearVehicles()
        stopRadar()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopRadarReceiver)
    }

    /**
     * Disposing the composite also disposes every subscription it holds. After this it cannot be
     * reused, which is why reinitiateRadar creates a new one.
     */
    private fun stopRadar(){
        compositeDisposable.dispose()
        radarDisposable?.dispose()
    }

    /**
     * Stops the radar again. Disposing an already-disposed RxJava disposable has no effect, so
     * this is harmless after onPause.
     */
    override fun onStop() {
        super.onStop()
        stopRadar()
    }

    /**
     * The payment and options buttons stay disabled until onGettingCompanySuccess enables them.
     */
    private fun initViews() {
        initDefaultPaymentMethod()
        enablePaymentOptionsButtons(false)
    }

    private fun fullScreenWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen decorations, so the map
        // can draw behind the status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    /**
     * Does nothing without a company. Otherwise it refreshes the company's subscriber info through
     * the presenter and pushes the result into the payment sheet if one exists.
     */
    private fun updateSubscriberInfoList() {
        company?.let {
            it.subscriberInfo = mPresenter.updateSubscriberInfoList(it.subscriberInfo)
            paymentMethodBottomSheet?.updateSubscriberData(company?.id, company?.subscriberInfo!!)
        }
    }
    /**
     * Cash is the starting payment. The promo is cleared too, because promo entry is offered only
     * for credit cards.
     */
    private fun initDefaultPaymentMethod() {
        tripPaymentMethod = PaymentType.CASH.type
        initCashPaymentMethod()
        clearPromo()
    }

    /**
     * Each action registered in onResume gets its reaction: a trip to pay updates the unpaid-trips
     * button, a failed booking tells the user why.
     */
    inner class MainActivityReceiver : BroadcastReceiver() {
        /**
         * An action not listed here, or a null intent, matches no branch and is ignored.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "es.torsator.pidetaxi.tripScheduledBookedFailed" -> showScheduledTripFailed()
                "es.torsator.pidetaxi.tripNeedsToBePaid" -> checkUnpaidTrips()
                "es.torsator.pidetaxi.tripBookingFailed" -> showError(R.string.error_booking_failed)
                "es.torsator.pidetaxi.tripBookingFailedUserBlocked" -> showError(R.string.error_booking_failed_user_blocked)
                "es.torsator.pidetaxi.tripBookingFailedDestinationMandatory" -> showError(R.string.error_booking_failed_destination_mandatory)
            }
        }
    }

    /**
     * Lets other components stop the radar by local broadcast while this activity is resumed.
     */
    inner class StopRadarReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "es.torsator.pidetaxi.stopRadar") {
                stopRadar()
            }
        }
    }


    /**
     * The data label shows the company's currency ISO code, which is null before any company has
     * loaded.
     */
    private fun initCashPaymentMethod() {
        tripPaymentMethod = PaymentType.CASH.type
        findViewById<TextView>(R.id.tvPayment).text = getString(R.string.cash).toUpperCase()
        findViewById<TextView>(R.id.tvData).text = company?.currencyIso
        findViewById<ImageView>(R.id.ivPaymentIcon).setImageResource(R.drawable.ic_cash_taxiclick)
    }

    /**
     * Wires every click handler on the main screen. It has to run after the content view exists
     * and after companiesPresenter is attached.
     */
    private fun init() {
        mapFragment.setLocationCommunicator(this)

        // The destination card and the destination row both open the search screen for a
        // destination. The current label text is passed so the search starts from it.
        findViewById<CardView>(R.id.cvDestination).setOnClickListener { navigateToSearchScreen(findViewById<TextView>(R.id.tvDestinationLocation).text.toString(), Constant.RC_DESTINATION_ADDRESS) }

        findViewById<RelativeLayout>(R.id.rlMyLocation).setOnClickListener { navigateToSearchScreen(findViewById<TextView>(R.id.tvCurrentLocation).text.toString(), Constant.RC_PICKUP_ADDRESS) }

        findViewById<RelativeLayout>(R.id.rlDestinationLocation).setOnClickListener { navigateToSearchScreen(findViewById<TextView>(R.id.tvDestinationLocation).text.toString(), Constant.RC_DESTINATION_ADDRESS) }

        findViewById<CardView>(R.id.cvSideMenuButton).setOnClickListener { openDrawer() }

        findViewById<RelativeLayout>(R.id.rlUnPaidPaymentsButton).setOnClickListener { navigateTo(UnpaidTripsListActivity::class.java) }

        // The back card drops the whole trip setup and returns to the device location.
        findViewById<CardView>(R.id.cvBackButton).setOnClickListener { triggerMethodTripNotConfirmedAndReset() }

        // Ride Now works in two phases. Before the pickup is confirmed it asks for the company.
        // After that it checks area, payment and passenger or bag rules before booking.
        findViewById<AppCompatButton>(R.id.btnRideNow).setOnClickListener {
            AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this),
                FirebaseAnalyticsMethodValue.RIDE_NOW_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_TRIP_BOOKING.key)
            if (isPickUpConfirmed) {
                if (areaConfig.canBookTrip) {
                    // Fixed price is selected but the chosen payment method doesn't support it.
                    if (!this.isPaymentMethodSelectedAllowed(AgreedPriceTypes.FIXED_PRICE, tripPaymentMethod)
                        && findViewById<AppCompatRadioButton>(R.id.rbFixedPrice).isChecked) {
                        return@setOnClickListener showPaymentsSupportedByFixedPriceDialog()
                    }
                    // && binds tighter than ||. The dialog opens when fixed price is checked, bags
                    // are mandatory and none were entered, or when passengers are mandatory and
                    // not yet entered. For example, with the taximeter selected, passengers
                    // mandatory and hasInsertedPassengers false, the dialog still opens.
                    if (findViewById<AppCompatRadioButton>(R.id.rbFixedPrice).isChecked && zoneConfig != null && zoneConfig!!.isBagsMandatory && this.tripNumberOfBags == null
                        || zoneConfig != null && zoneConfig!!.isPassengersMandatory && hasInsertedPassengers != null && !hasInsertedPassengers!!) {

                        showAddNumberOfPassengersAndBagsDialog(zoneConfig?.isBagsMandatory, zoneConfig?.isPassengersMandatory)
                    } else{
                        handleCreateTrip()
                    }
                } else {
                    showMessage(R.string.msg_booking_not_available)
                }
            } else {
                // Before confirmation, the pickup coordinates and any radar companyId go to
                // getCompany. onGettingCompanySuccess then confirms the pickup.
                tripPickupAddress?.let { getCompany(it.location!!.latitude!!, it.location!!.longitude!!, companyId) }
            }
        }

        // The button acts only when GPS is on. It recentres on the device and stores its current
        // coordinates.
        findViewById<CardView>(R.id.bLocation).setOnClickListener {
            if (LocationUtils.checkIfGPSEnabled(this)) {
                mapFragment.getMyLocation()
                LocationUtils.setCurrentCoords(this)
            }
        }

        // Scheduling opens the picker only when the area allows it. The company's own flag has
        // already decided whether this icon is visible at all.
        findViewById<ImageView>(R.id.ivCalender).setOnClickListener {
            if (areaConfig.canScheduleTrip) {
                showDateTimePicker()
            } else {
                showMessage(R.string.msg_scheduling_not_available)
            }
        }

        findViewById<TextView>(R.id.tvEditSchedule).setOnClickListener { showDateTimePicker() }

        findViewById<PideTaxiTextView>(R.id.tvAddPromo).setOnClickListener { showAddPromoDialog() }

        findViewById<PideTaxiTextView>(R.id.tvActivatePromo).setOnClickListener { showActivatePromoDialog() }

        findViewById<ImageView>(R.id.ivClearDestinationAddress).setOnClickListener {
            clearDestination()
            findViewById<ImageView>(R.id.ivClearDestinationAddress).invisible()
        }

        // The scheduled-booking button goes straight to handleCreateTrip without the passenger and
        // bag checks that Ride Now makes.
        findViewById<AppCompatButton>(R.id.btnBookScheduled).setOnClickListener {
            AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this),
                    FirebaseAnalyticsMethodValue.SCHEDULE_TRIP_CLICKED.value,
                    FirebaseAnalyticsEventKey.EVENT_TRIP_BOOKING.key)
            handleCreateTrip()
        }

        findViewById<ImageView>(R.id.ivResetScheduledTrip).setOnClickListener { triggerMethodTripNotConfirmedAndReset() }

        findViewById<ImageView>(R.id.ivAddToFavorite).setOnClickListener { createFavorite() }

        // Removing needs a selected favorite. The result arrives in onDeleteFavoriteSuccess.
        findViewById<ImageView>(R.id.ivRemoveFromFavorite).setOnClickListener { favoriteSelected?.let { favoritePresenter.deleteFavorite(it) } }

        findViewById<ImageButton>(R.id.ibCall).setOnClickListener {
            AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this),
                FirebaseAnalyticsMethodValue.CONFIRM_PICKUP_COMPANY_CALL_BUTTON_CLICKED.value,
                FirebaseAnalyticsEventKey.EVENT_COMPANY_CALL.key)
            CallUtils.initateCallingSequence(company?.companyData?.phone, this)
        }

        // Checking fixed price starts the fixed-price flow. Any other check refreshes the promo
        // entry, unless a promo is already activated, so the activated label stays.
        findViewById<RadioGroup>(R.id.rgTypeOfPrice).setOnCheckedChangeListener { _, i ->
            if (i == findViewById<AppCompatRadioButton>(R.id.rbFixedPrice).id) {
                this@MainActivity.initiateFixedPriceCall()
            } else if (findViewById<PideTaxiTextView>(R.id.tvPromoActivated).visibility != View.VISIBLE) {
                updatePromoLayout()
            }
        }

        // Going back to the taximeter reuses the cached estimate if there is one. Otherwise it
        // asks for a new estimate.
        findViewById<AppCompatRadioButton>(R.id.rbTaxiMeter).setOnClickListener {
            updatePromoLayout()
            hideViewWithAnimation(findViewById<LinearLayout>(R.id.layoutNumberOfPassengersAndBags))
            if (taxiMeterEstimateResponse == null) {
                estimate()
            } else {
                onEstimateSuccess(taxiMeterEstimateResponse!!)
            }
        }

        findViewById<RelativeLayout>(R.id.layoutvPassengersNumber).setOnClickListener { showAddNumberOfPassengersDialog() }

        findViewById<RelativeLayout>(R.id.layoutvBagsNumber).setOnClickListener { showAddNumberOfBagsDialog() }

        this.handlePaymentSelection()
        this.handleOptionsSelection()

    }

    /**
     * Opens the shared passengers-and-bags dialog with only bags marked mandatory.
     */
    private fun showAddNumberOfBagsDialog(){
        showAddNumberOfPassengersAndBagsDialog(true, false)
    }

    /**
     * True when the company lists a method that both the app and the company support, whose name
     * equals the given payment, and that has the given agreed price type. For example, with credit
     * card selected and that method listing FIXED_PRICE, it returns true. No company or no method
     * list gives false.
     */
    fun isPaymentMethodSelectedAllowed(agreedPriceType: AgreedPriceTypes, tripPaymentMethod: String?): Boolean{
        var isPaymentMethodAllowed = false

        company?.let { com ->
            com.paymentMethods?.let {
                for (paymentMethod in it) {
                    if (paymentMethod.isSupportedByApplication &&
                            paymentMethod.isSupportedByCompany &&
                            paymentMethod.name == tripPaymentMethod) {

                        for (priceType in paymentMethod.agreedPriceTypes) {
                            if (priceType.name == agreedPriceType.toString) {
                                isPaymentMethodAllowed = true
                                break
                            }
                        }
                    }
                }

            }
        }

        return isPaymentMethodAllowed
    }

    /**
     * Runs when fixed price is checked. If the selected payment does not allow an agreed price, it
     * checks the taximeter again, which fires the radio-group listener once more, and then lists
     * the payments that do.
     */
    fun initiateFixedPriceCall() {
        updatePromoLayout()
        if (paymentMethodSupportFixedPrice()) {
            checkIfFixedPriceConditionsAreMet()
        } else {
            findViewById<AppCompatRadioButton>(R.id.rbTaxiMeter).isChecked = true
            showPaymentsSupportedByFixedPriceDialog()
        }
    }

    /**
     * A passenger count of 0 asks for passengers first. Otherwise the passengers and bags row is
     * shown when either count is mandatory, and the price comes from a new request when the cache
     * is empty.
     */
    private fun checkIfFixedPriceConditionsAreMet() {
        if (tripNumberOfPassengers == 0) {
            showAddNumberOfPassengersDialog()
        } else {
            if (zoneConfig?.isBagsMandatory == true) {
                showViewWithAnimation(findViewById<LinearLayout>(R.id.layoutNumberOfPassengersAndBags))
            } else if (zoneConfig?.isPassengersMandatory == true) {
                showViewWithAnimation(findViewById<LinearLayout>(R.id.layoutNumberOfPassengersAndBags))
            }
            if (priceTypeEstimates.isEmpty()) {
                priceTypeEstimate(null)
            } else {
                updatePriceTypeEstimate()
            }
        }
    }

    /**
     * The message is the fixed-price text followed by the comma-joined method names. The OK button
     * only closes the dialog.
     */
    private fun showPaymentsSupportedByFixedPriceDialog() {
        val message =
            getString(R.string.msg_fixed_price_only_works_with) + getPaymentMethodSupportingFixedPrice()
        showDialogWithAction(message, object : ConfirmationDialogListener {
            override fun onClick() {
            }
        })
    }

    /**
     * Both flags must be non-null because of the !! below. After opening the dialog it also
     * reveals the bags row and the passengers row for whichever count is mandatory.
     */
    private fun showAddNumberOfPassengersAndBagsDialog(
        bagsMandatory: Boolean?,
        passengersMandatory: Boolean?
    ) {
        AddNumberOfPassengersAndBagsDialog(
            this,
            this,
            bagsMandatory!!,
            passengersMandatory!!,
            tripNumberOfBags,
            tripNumberOfPassengers
        ).show()
        if (bagsMandatory) {
            findViewById<RelativeLayout>(R.id.layoutvBagsNumber).visible()
        }
        if (passengersMandatory) {
            findViewById<RelativeLayout>(R.id.layoutvPassengersNumber).visible()
        }
    }

    private fun showScheduledTripFailed() {
        val message =
            getString(R.string.notification_scheduled_trip_booked_failed).format()
        showDialogWithAction(message, object : ConfirmationDialogListener {
            override fun onClick() {
            }
        })
    }

    /**
     * Uses only each method's allowAgreedPrice flag, not the support flags. Two allowing methods
     * give "A,B,", and the trailing comma is then cut to "A,B". With no allowing method the result
     * is empty, and onActivityResult then leaves the calculator hidden.
     */
    fun getPaymentMethodSupportingFixedPrice(): String {
        var paymentMethodNames = ""
        company?.paymentMethods?.forEach { paymentMethod ->
            if (paymentMethod.allowAgreedPrice) {
                paymentMethodNames += "${getString(PaymentUtils.getPaymentTextResId(paymentMethod.name))},"
            }
        }

        if (paymentMethodNames.isNotEmpty() && paymentMethodNames[paymentMethodNames.length - 1] == ',') { // Aquí se elimina la última coma
            paymentMethodNames = paymentMethodNames.substring(0, paymentMethodNames.length - 1)
        }

        return paymentMethodNames
    }

    /**
     * forEach is inline, so return true leaves the whole function at the first company method that
     * allows an agreed price and matches the selected payment.
     */
    fun paymentMethodSupportFixedPrice(): Boolean {
        company?.paymentMethods?.forEach { paymentMethod ->
            if (paymentMethod.allowAgreedPrice && tripPaymentMethod == paymentMethod.name) {
                return true
            }
        }

        return false
    }

    /**
     * The order matters. clearAllData nulls the payment and the pickup, then
     * initDefaultPaymentMethod restores cash. clearDestination then sees no pickup and enables
     * Ride Now. reinitiateRadar with no pickup only disposes the old radar subscription.
     */
    private fun resetAll() {
        clearAllData()
        initDefaultPaymentMethod()
        enablePaymentOptionsButtons(false)
        updateUIToDefault()
        clearDestination()
        reinitiateRadar()
        pickupLocationNotConfirmed()
        mapFragment.showDraggingLayout()
        mapFragment.removeMyLocationMarker()
        mapFragment.removeDestinationMarker()
        hideBackButton()
        hideCallButton()
        googlePickupLocationIsPopularPlace = false
    }

    private fun hideCallButton() {
        findViewById<RelativeLayout>(R.id.rlCallButton).gone()
    }

    /**
     * The search screen gets the company id, the current label text, and the pickup location as
     * JSON to look for nearby places. Its answer comes back in onActivityResult under requestCode.
     */
    private fun navigateToSearchScreen(address: String, requestCode: Int) {
        val bundle = Bundle()
        bundle.putString("companyId", companyId)
        bundle.putString("address", address)
        tripPickupAddress?.location?.let { location ->
            bundle.putString("locationForPOI", Gson().toJson(location, Location::class.java))
        }
        navigateToWithResult(SearchLocationActivity::class.java, bundle, requestCode)
    }

    private fun handlePaymentSelection() {
        findViewById<LinearLayout>(R.id.paymentLayout).setOnClickListener {
            showPaymentMethodBottomSheet()
        }
    }

    /**
     * The pickup label goes back to the plain address name of the deleted favorite, and the icons
     * switch back to add.
     */
    override fun onDeleteFavoriteSuccess() {
        val popularPlaceName = favoriteSelected?.address?.let { getPopularPlaceName(it) }
        findViewById<TextView>(R.id.tvCurrentLocation).text = popularPlaceName
        favoriteSelected = null
        findViewById<ImageView>(R.id.ivRemoveFromFavorite).gone()
        findViewById<ImageView>(R.id.ivAddToFavorite).visible()
    }

    /**
     * All current selections are handed to the sheet as JSON strings. Its choice comes back
     * through onPaymentMethodSelected, and its dismissal through onPaymentBottomSheetDismissed.
     */
    private fun showPaymentMethodBottomSheet() {
        val selectedCreditCardJson = selectedCreditCard?.let { Gson().toJson(it) }
        val selectedPayPalAccountJson = selectedPayPalAccount?.let { Gson().toJson(it) }
        val selectedSubscriberAccountJson = selectedSubscriberAccount?.let { Gson().toJson(it) }
        val paymentMethodsJson =
            Gson().toJson(paymentMethods, object : TypeToken<List<PaymentMethod>>() {}.type)
        val subscriberInfoJson = company?.subscriberInfo?.let { Gson().toJson(it) }
        paymentMethodBottomSheet = PaymentMethodBottomSheet.newInstance(
            paymentMethodsJson,
            tripPaymentMethod,
            selectedCreditCardJson,
            selectedPayPalAccountJson,
            selectedSubscriberAccountJson,
            subscriberInfoJson,
            companyId
        )
        paymentMethodBottomSheet?.show(supportFragmentManager, "")
        paymentBottomSheetWasShown = true
    }

    /**
     * The preferences sheet gets the offered list, the current selection and the note, all as JSON
     * or plain text. Its answer returns in onPreferencesSelected.
     */
    private fun handleOptionsSelection() {
        findViewById<Button>(R.id.tvOptions).setOnClickListener {
            val vehiclePreferencesStringType =
                Gson().toJson(vehiclePreferences, object : TypeToken<List<Preference>>() {}.type)
            val selectedVehiclePreferencesStringType =
                selectedVehiclePreferences?.let {
                    Gson().toJson(
                        it,
                        object : TypeToken<List<Preference>>() {}.type
                    )
                }
            PreferencesBottomSheet.newInstance(
                vehiclePreferencesStringType,
                selectedVehiclePreferencesStringType,
                pickUpNote
            )
                .show(supportFragmentManager, "")
        }
    }

    /**
     * While the back card is visible, after a confirmed pickup or a search result, back resets the
     * trip setup instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (findViewById<CardView>(R.id.cvBackButton).visibility == View.VISIBLE) {
            triggerMethodTripNotConfirmedAndReset()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The back card and the side-menu card are swapped, so only one of them shows at a time.
     */
    private fun showBackButton() {
        findViewById<CardView>(R.id.cvBackButton).visible()
        findViewById<CardView>(R.id.cvSideMenuButton).gone()
    }

    private fun hideBackButton() {
        findViewById<CardView>(R.id.cvSideMenuButton).visible()
        findViewById<CardView>(R.id.cvBackButton).gone()
    }

    private fun showTripCalculator() {
        findViewById<CardView>(R.id.cvTripCalculcatorType).visible()
    }

    /**
     * Hiding the calculator also hides the estimate and the passengers and bags row, and checks
     * the taximeter radio button again.
     */
    private fun hideTripCalculator() {
        findViewById<CardView>(R.id.cvTripCalculcatorType).gone()
        findViewById<LinearLayout>(R.id.layoutNumberOfPassengersAndBags).gone()
        findViewById<CardView>(R.id.cvTripEstimate).gone()
        findViewById<AppCompatRadioButton>(R.id.rbTaxiMeter).isChecked = true
    }

    /**
     * When the company has no calculator, the table's first column is collapsed. A null flag
     * counts as having one.
     */
    private fun showPriceEstimate() {
        if (hasCalculator == false) {
            findViewById<TableLayout>(R.id.estimationTabLayout).setColumnCollapsed(0, true)
        } else {
            findViewById<TableLayout>(R.id.estimationTabLayout).setColumnCollapsed(0, false)
        }
    }

    /**
     * Only RESULT_OK results are handled. The shared steps reset the popular-place state before
     * reading the new result. Gson returns null for a null string, so a missing key leaves
     * lastPredictedArea null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            showBackButton()
            lastPredictedArea = null
            isGooglePopularPlace = false
            val bundle = getDataResult(data!!)
            val address = Gson().fromJson(
                bundle?.getString("address"), Address::class.java
            )
            lastPredictedArea = Gson().fromJson(
                bundle?.getString("predictedArea"), SuggestItem::class.java
            )
            val cvTripEstimate: CardView = findViewById(R.id.cvTripEstimate)
            cvTripEstimate.gone()
            when (requestCode) {
                // Destination search
                Constant.RC_DESTINATION_ADDRESS -> {
                    // A new destination makes both cached estimates stale. The taximeter response
                    // and the fixed-price map are dropped before a new estimate is requested.
                    isGooglePopularPlace = bundle?.getBoolean(
                        "isPopularPlace", false
                    ) ?: false
                    taxiMeterEstimateResponse = null
                    priceTypeEstimates = mutableMapOf()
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
                    // The fixed-price calculator appears only when some company payment allows an
                    // agreed price.
                    if (getPaymentMethodSupportingFixedPrice().isNotEmpty()) {
                        showTripCalculator()
                    }
                    val rbFixedPrice: AppCompatRadioButton = findViewById(R.id.rbFixedPrice)
                    // The estimate that is requested follows the radio button: a fixed-price
                    // estimate or a taximeter estimate.
                    if (rbFixedPrice.isChecked)
                        priceTypeEstimate(null)
                    else
                        estimate()
                }
                // Pickup location search
                Constant.RC_PICKUP_ADDRESS -> {
                    // A new pickup first wipes the whole setup, destination included, then applies
                    // the search result.
                    resetAll()
                    isGooglePopularPlace = bundle?.getBoolean(
                        "isPopularPlace", false
                    ) ?: false
                    // A non-null favorite means the chosen place is already saved, so the remove
                    // icon replaces the add icon.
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
                    // Both branches store isGooglePopularPlace. A popular-place pickup also gets
                    // building number "-", the same value createTripRequestModel applies.
                    googlePickupLocationIsPopularPlace = if (isGooglePopularPlace) {
                        address.buildingNumber = "-"
                        isGooglePopularPlace
                    } else isGooglePopularPlace
                    tripPickupAddress = address
                    globalPickupLocation = address
                    val tvCurrentLocation: TextView = findViewById(R.id.tvCurrentLocation)
                    tvCurrentLocation.text = popularPlaceName
                    mapFragment.changeCameraLocation(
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
     * A new composite is needed because the previous one may already be disposed, and a disposed
     * one would cancel the new radar subscription as soon as it is added.
     */
    private fun reinitiateRadar() {
        compositeDisposable = CompositeDisposable()
        getVehicles()
    }

    /**
     * A marker is added only when the address has a latitude and a longitude.
     */
    private fun createMarkerAndZoom(address: Address) {
        if (address.location != null && address.location?.latitude != null && address.location?.longitude != null) {
            mapFragment.addDestinationMarker(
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
            mapFragment.getMyLocation()
        }
    }

    /**
     * Each helper presenter is created and attached to this activity here. The lateinit fields are
     * not usable before initPresenters runs.
     */
    private fun initUserInfoPresenter() {
        userInfoPresenter = UserInfoPresenter()
        userInfoPresenter.attachView(this)
    }

    private fun initRegisterFCMPresenter() {
        registerFCMPresenter = RegisterFCMPresenter()
        registerFCMPresenter.attachView(this)
    }

    private fun initFavoritePresenter() {
        favoritePresenter = FavoritePresenter()
        favoritePresenter.attachView(this)
    }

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
        // An estimate needs a pickup, a destination, a company id and no request already in
        // flight. A second call while one is pending returns silently.
        if (tripPickupAddress != null &&
            tripDestinationAddress != null &&
            company?.id != null && !taxiMeterEstimateIsBeingCalled
        ) {
            taxiMeterEstimateIsBeingCalled = true
            val tripDateTime: Int
            val tripScheduleTime: Long?
            val scheduleTimeMilliseconds = scheduleTimeMilliseconds
            // The local copy shadows the property, so the null check can smart-cast it. A non-null
            // time selects SCHEDULED with that time, and null selects NOW with no time.
            if (scheduleTimeMilliseconds != null) {
                tripDateTime = TripRequestType.SCHEDULED.value
                tripScheduleTime = scheduleTimeMilliseconds
            } else {
                tripDateTime = TripRequestType.NOW.value
                tripScheduleTime = null
            }
            // If any supported company method allows fixed price, the agreed-price endpoint is
            // used and onEstimateWithAgreedPriceSuccess turns its answer into a taximeter
            // estimate. If that fails, onEstimateWithAgreedPriceFailed falls back to the plain
            // estimate.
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
                    userTimezone,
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
     * Looks at every method that both the company and the app support, not only the selected one.
     * The inline forEach lets return true end the function at the first match.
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
        // A new request is sent only when the pickup, the destination and the company are known,
        // passengers are not 0 and no cached response was passed. A cached response is shown
        // directly. With missing inputs and no response, nothing happens.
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
                userTimezone,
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
        // The companyId is cleared so the next confirmation cannot reuse one from the old radar
        // area. The old subscription is removed and disposed before a new one starts, and a new
        // one starts only when both the pickup and the map are known.
        companyId = null

        radarDisposable?.let { radarDisp ->
            compositeDisposable.remove(radarDisp)
            radarDisp.dispose()
        }

        if (tripPickupAddress != null && map != null)
            radarDisposable = mPresenter.getRadarDisposable(tripPickupAddress!!, map!!)

        radarDisposable?.let { radarDisp -> compositeDisposable.add(radarDisp) }
    }

    private fun clearVehicles() {
        mapFragment.clearVehicles()
    }

    /**
     * LiveData observed with the activity as owner delivers vehicles only while the activity is at
     * least started.
     */
    private fun startObservingRadar() {
        radarLiveData.observe(this, Observer { vehicles ->
            Log.e("Vehicles", Gson().toJson(vehicles))
            mapFragment.updateRadarVehicles(vehicles)
        })
    }

    /**
     * Called when the map picks a location. A new pickup resets the favorite icons to add and
     * clears the old company id and the predicted area. The unconfirmed UI and the radar are
     * refreshed only when the pickup is not yet confirmed.
     */
    override fun onLocationPicked(address: Address) {
        Log.e("LOCATION PICKED", "LOCATION PICKED")
        val addToFavoriteIcon = findViewById<ImageView>(R.id.ivAddToFavorite)
        addToFavoriteIcon.visible()
        val removeFromFavoriteIcon = findViewById<ImageView>(R.id.ivRemoveFromFavorite)
        removeFromFavoriteIcon.gone()

        tripPickupAddress = address
        companyId = null
        lastPredictedArea = null
        globalPickupLocation = address
        val finalName = getPopularPlaceName(address)

        val currentLocationView = findViewById<TextView>(R.id.tvCurrentLocation)
        currentLocationView.text=finalName
        if (!isPickUpConfirmed) {
            pickupLocationNotConfirmed()
            Log.e("duplicate action ", "reset ui")
            reinitiateRadar()
        }
    }

    /**
     * For example, a popular-place result with predicted body "Airport T1" shows "Airport T1". Any
     * other address shows its trimmed map name.
     */
    private fun getPopularPlaceName(address: Address): String {
        val name = address.mapName.trim()
        val predictedAreaName = lastPredictedArea?.body
        return if (isGooglePopularPlace && predictedAreaName != null) predictedAreaName else name
    }

    /**
     * Once the map exists, location picking starts. Then either the device location is requested
     * or the location permission is asked for, and onRequestPermissionsResult continues that path.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        mapFragment.pickLocation()
        if (LocationUtils.checkIfHaveLocationPermission(this)) {
            mapFragment.getMyLocation()
        } else {
            LocationUtils.requestForSpecificPermission(this)
        }
    }

    /**
     * Payment options are disabled and the UI reset before the request. onGettingCompanySuccess
     * turns them back on.
     */
    private fun getCompany(lat: Double, lng: Double, companyId: String? = null) {
        enablePaymentOptionsButtons(false)
        updateUIToDefault()
        companiesPresenter.getCompany(lat, lng, companyId)

    }

    private fun updateUIToDefault() {
        hidePromoViews()
        hideScheduledViews()
        showRideNowView()
    }

    /**
     * Scheduled mode hides the locate button and shows the date row with the reset and
     * book-scheduled controls. hideRideNowView is called alongside it.
     */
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

    /**
     * Undoes showScheduledViews and also empties the shown time, so no old date is left on screen.
     */
    private fun hideScheduledViews() {
        val locationCard = findViewById<CardView>(R.id.bLocation)
        locationCard.visible()
        val scheduleTimeLayout = findViewById<RelativeLayout>(R.id.rlTimeAndDate)
        scheduleTimeLayout.gone()
        val scheduleTimeView = findViewById<TextView>(R.id.tvScheduleTime)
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

    /**
     * Builds the booking request from the shared trip fields. paymentId comes from whichever card
     * or PayPal account is set. Fixed-price data is added only while fixed price is checked.
     * Subscriber payments get remarks "-" when blank and an empty SubscriberConfig when none was
     * filled in.
     */
    private fun createTripRequestModel(): CreateTripRequest {
        val createTripRequest = CreateTripRequest()
        createTripRequest.companyId = company?.id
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
        selectedPayPalAccount?.let {
            createTripRequest.paymentId = selectedPayPalAccount?.id
        }
        selectedVehiclePreferences?.let {
            createTripRequest.vehiclePreferences = it
        }
        createTripRequest.pickupAddress = tripPickupAddress
        createTripRequest.userTimezone = userTimezone
        createTripRequest.destinationAddress = tripDestinationAddress

        // A popular-place pickup is sent with building number "-".
        if (googlePickupLocationIsPopularPlace) {
            createTripRequest.pickupAddress?.buildingNumber = "-"
        }
        pickUpNote?.let { createTripRequest.remarks = it }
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
        return mPresenter.isNotesNeeded(createTripRequest, tripPaymentMethod)
    }

    private fun initInProgressListPresenter() {
        inProgressTripsPresenter = InProgressTripsPresenter()
        inProgressTripsPresenter.attachView(this)
    }

    /**
     * Each pass stops at the first blank street name and opens a sheet for it. onStreetNameEntered
     * then calls this again, so booking continues only once the pickup street, and the destination
     * street if there is a destination, are non-blank.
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
     * The tag given to the sheet says which address gets the name. A blank entry fails the next
     * check and opens the sheet again.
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

    /**
     * If the presenter says a note is needed, the note dialog opens and booking stops here.
     * onNoteAdded only stores the note, so the user has to book again.
     */
    private fun createTrip() {
        val createTripRequest = createTripRequestModel()

        if (isNotesNeeded(createTripRequest)) {
            showNoteDialog()
            return
        }
        // For a scheduled trip with an activated promo, the promo's endDate is read as epoch
        // milliseconds. If it ends before the scheduled time and the payment is PayPal or credit
        // card, the error dialog reopens the picker. For example, endDate 1000 and schedule 2000
        // are blocked.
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
        // An immediate trip first loads page 1 of the in-progress trips, and showInProgressTrips
        // decides there. A scheduled trip books directly.
        if (!isScheduledTrip) {
            inProgressTripsPresenter.getInProgressTrips(1)
        } else {
            initiateBookingTrip()
        }
    }

    /**
     * The request is built again because the note or street names may have changed since
     * createTrip. The bag count is cleared for the next trip.
     */
    fun initiateBookingTrip() {
        val createTripRequest = createTripRequestModel()
        Log.d(TAG, ">>> InitiateBookingTrip!")
        mPresenter.createTrip(createTripRequest)
        tripNumberOfBags = null
    }

    /**
     * Subscriber payments have three checks in order: a destination when the rules require it,
     * then the rules dialog when rules exist and no config is set, then street validation. No
     * subscriber info gives a message instead. Other payments go straight to street validation.
     */
    private fun handleCreateTrip() {
        hasInsertedPassengers = false
        if (this.tripPaymentMethod == PaymentType.SUBSCRIBER.type) {
            this.subscriberInfo?.let {
                if (this.subscribeRulesPresenter.isSubscriberRuleToAddressRequired(it.rules)
                    && this.tripDestinationAddress == null
                ) {
                    this.showMessage(R.string.msg_destination_address_is_required)
                } else if (this.subscribeRulesPresenter.isSubscriberRulesNotNull(it.rules)
                    && this.tripSubscriberConfig == null
                ) {
                    SubscriberRulesDialog(
                        this,
                        this.subscriberInfo!!,
                        this.selectedSubscriberAccount!!,
                        this.subscriberRulesDialogListener
                    ).show()
                } else {
                    this.validateStreetNameAndCreateTrip()
                }
            } ?: run {
                this.showMessage(R.string.msg_subscriber_info_not_found)
            }
        } else {
            this.validateStreetNameAndCreateTrip()
        }
    }


     /**
      * Copies the company's flags, payments, filtered preferences and promo into the shared
      * fields. It also passes the invoicing flag to LocaleManager and shows the call button only
      * when the company has a phone number.
      */
     private fun getDataFromCompany(company: Company) {
        this.companyId = company.id
        this.company = company
        this.hasCalculator = company.hasCalculator
        this.canScheduleTrip = company.canScheduleTrip
        this.denySimultaneousTrips = company.denySimultaneousTrips
        this.isDestinationMandatory = company.isDestinationMandatory
        val manager = LocaleManager(this@MainActivity)
        Log.d(TAG, "> canIssueInvoicing -> ${company.canIssueInvoicing}")
        company.canIssueInvoicing?.let {
            manager.canIssueInvoicing = it
        }
        this.paymentMethods = company.paymentMethods
        this.vehiclePreferences = company.preferences?.let { this.mPresenter.filterVehiclePreferences(it) }
        this.promo = this.mPresenter.getPromoFromCompany(company)

        CallUtils.changeVisibilityOfCallImageViewBasedOnPhone(this.rlCallButton, company.companyData?.phone)

        // Scheduling is offered only when both the area and the company allow it
        if (this.areaConfig.canScheduleTrip && this.canScheduleTrip == true)
            ivCalender.visible()
            else
                ivCalender.gone()
    }


    /**
     * Any trip in progress either blocks booking, when the company denies simultaneous trips, or
     * asks the user to confirm. Only the second listener books. With no trips in progress it books
     * directly.
     */
    override fun showInProgressTrips(trips: ListBaseResponse<List<Trip>>) {
        if (trips.result.isNotEmpty()) {
            if (this.denySimultaneousTrips == true) {
                showError(R.string.msg_simultaneous_trips_not_allowed)
            } else {
                this.showConfirmationDialog(R.string.msg_you_have_trips_in_progress_are_you_sure_you_want_to_book_another_trip,
                    R.string.btn_yes,
                    R.string.btn_no,
                    object : ConfirmationDialogListener {
                        override fun onClick() {
                        }
                    }, object : ConfirmationDialogListener {
                        override fun onClick() {
                            initiateBookingTrip()
                        }
                    })
            }
        } else {
            initiateBookingTrip()
        }
    }

    /**
     * Enables or disables both the payment selector and the options button together.
     */
    private fun enablePaymentOptionsButtons(enable: Boolean) {
        this.paymentLayout.isEnabled = enable
        this.tvOptions.isEnabled = enable
    }

    /**
     * Ride Now stays disabled until a company and a pickup are known. With a mandatory destination
     * it also waits for that destination.
     */
    private fun updateInputs() {
        if (this.company?.id != null && tripPickupAddress != null) {
            if (isDestinationMandatory == true && tripDestinationAddress == null) {
                this.btnRideNow.disable()
            } else {
                this.btnRideNow.enable()
            }
        } else {
            this.btnRideNow.disable()
        }
    }

    /**
     * Only credit-card payments show a promo entry. A promo with a code shows the add-code entry,
     * and one without shows the activate entry. With a credit card but no promo, the views are
     * left as they are.
     */
    private fun updatePromoLayout() {
        if (this.tripPaymentMethod == PaymentType.CREDIT_CARD.type) {
            if (promo != null) {
                if (this.promo?.code != null) {
                    this.hidePromoViews()
                    this.tvAddPromo.visible()
                } else {
                    this.hidePromoViews()
                    this.tvActivatePromo.visible()
                }
            }
        } else {
            this.hidePromoViews()
        }
    }

    /**
     * Resets the trip selections and subscriber data. The destination and the loaded company are
     * not touched here; clearDestination handles the destination.
     */
    private fun clearAllData() {
        this.tripPickupAddress = null
        this.companyId = null
        this.tripPaymentMethod = null
        this.selectedVehiclePreferences = null
        this.selectedCreditCard = null
        this.selectedPayPalAccount = null
        this.selectedSubscriberAccount = null
        this.vehiclePreferences = null
        this.paymentMethods = null
        this.tripPromoId = null
        this.pickUpNote = null
        this.scheduleTimeMilliseconds = null
        this.isScheduledTrip = false
        this.tripSubscriberId = null
        this.tripSubscriberUserId = null
        this.tripSubscriberPassword = null
        this.tripSubscriberConfig = null
        this.subscriberInfo = null
        this.isGooglePopularPlace = false
        this.previousDestination = null
    }

    /**
     * Clearing the destination also hides the calculator and the estimate. Ride Now stays usable
     * unless the destination is mandatory and a pickup exists.
     */
    private fun clearDestination() {
        this.tripDestinationAddress = null
        this.tvDestinationLocation.text = ""
        this.cvDestination.visible()
        this.ivClearDestinationAddress.invisible()
        this.cvTripEstimate.gone()
        this.rlDestinationLocation.gone()
        this.hideTripCalculator()
        this.rbTaxiMeter.isChecked = true
        if (isDestinationMandatory == true && tripPickupAddress != null) {
            this.btnRideNow.disable()
        } else {
            this.btnRideNow.enable()
        }
        this.mapFragment.removeDestinationMarker()
    }

    private fun clearPromo() {
        this.hidePromoViews()
        this.tripPromoId = null
    }

    /**
     * Records the successful registration through the presenter.
     */
    override fun onRegisterFCMSuccess() {
        this.registerFCMPresenter.saveRegisteredForFCM(true)
    }

    /**
     * subscriberPaymentMethod is non-null only when the user's payment methods include subscriber.
     * checkTaxiOnTheFlyOption uses it.
     */
    override fun onGettingUserInfoSuccess(userResponse: UserResponse) {
        this.userNameTv?.let {
            val userNameFormat = this.getString(R.string.format_nav_menu_user_name)
            it.text = String.format(userNameFormat, userResponse.user.firstName, userResponse.user.lastName)
        }
        userResponse.user.email?.let {
            this.userEmailTv.text = it
        } ?: run {
            this.userEmailTv.text = ""
        }
        this.gotUserInfo = true

        this.subscriberPaymentMethod = userResponse.user.paymentMethods.find { it == PaymentType.SUBSCRIBER.type }

        checkIfPaymentBottomSheetWasOpened()
    }

    /**
     * The sheet is reopened only when the button no longer reads "confirm pickup", meaning the
     * pickup has been confirmed.
     */
    private fun checkIfPaymentBottomSheetWasOpened() {
        if (paymentBottomSheetWasShown) {
            if (btnRideNow.text.toString() != getString(R.string.btn_confirm_pickup)) {
                showPaymentMethodBottomSheet()
            }
        }
    }

    /**
     * CompaniesContract implementations
     */

    override fun onGettingCompanySuccess(companyResponse: CompanyResponse) {
        // Area and zone configs are replaced only when the response has them. With a company,
        // getDataFromCompany runs before pickupLocationConfirmed because estimate needs
        // company.id. Ride Now is disabled and then re-enabled by updateInputs. Without a company,
        // the pickup stays unconfirmed and an error is shown.
        companiesPresenter.mView?.showLoading()
        val company = companyResponse.company
        sendTaxProfileDataToDispatcher = company?.sendTaxProfileDataToDispatcher
        companyResponse.areaConfig?.let {
            areaConfig = it
        }
        companyResponse.zoneConfig?.let {
            zoneConfig = it
        }

        if (company != null) {
            getDataFromCompany(company)
            pickupLocationConfirmed()
            findViewById<AppCompatButton>(R.id.btnRideNow).disable()
            initDefaultPaymentMethod()
            updateInputs()
            updatePromoLayout()
            enablePaymentOptionsButtons(true)
            mPresenter.mView?.hideLoading()
        } else {
            showError(R.string.msg_no_company_found)
        }

        companiesPresenter.mView?.hideLoading()
    }

    override fun onGettingAppSettingsSuccess(appSettingsResponse: AppSettingsResponse) {
        appSettingsResponse.also {
            // Saves the app settings to the local storage
            LocalStorage.saveAppSettings(it)
            // It shows a generic version message if "UpdateApp" is true
            it.updateApp?.let { updateApp ->
                if (updateApp) {
                    showDialog(getString(R.string.error_version_new))
                }
            }
            // Subscriber support at app level is true when the settings list the subscriber
            // payment type. checkTaxiOnTheFlyOption combines it with the user and company flags.
            gotAppSettings = true
            isAppSubscriberSupported =
                it.paymentMethods.find { paymentMethod -> paymentMethod == PaymentType.SUBSCRIBER.type } != null
        }
    }

    /**
     * OnPaymentMethodSelection implementations
     */

    override fun onPaymentMethodSelected(
        paymentType: PaymentType,
        creditCardInfo: CreditCardInfo?,
        payPalInfo: PayPalInfo?,
        subscriberAccount: SubscriberDataAccount?,
    ) {
        // All data from the previous payment is cleared first, so only the new method's details
        // remain for the request and the tracking screen.
        selectedCreditCard = null
        selectedPayPalAccount = null
        selectedSubscriberAccount = null
        tripPaymentMethod = paymentType.type
        tripUserPayPalEmail = null
        tripPaymentCardBrand = null
        tripPaymentLastThreeNumbers = null
        tripSubscriberId = null
        tripSubscriberUserId = null
        tripSubscriberPassword = null
        tripSubscriberConfig = null
        subscriberInfo = null
        // When the fixed-price calculator is showing with fixed price checked and the new payment
        // cannot use it, the screen switches to the taximeter and lists the payments that allow
        // fixed price.
        if (findViewById<CardView>(R.id.cvTripCalculcatorType).visibility == View.VISIBLE &&
            findViewById<AppCompatRadioButton>(R.id.rbFixedPrice).isChecked &&
            !paymentMethodSupportFixedPrice()
        ) {
            // callOnClick runs the taximeter click handler, which updates the promo, hides the
            // passengers row and shows or fetches an estimate. Setting isChecked then fires the
            // radio-group listener.
            findViewById<AppCompatRadioButton>(R.id.rbTaxiMeter).callOnClick()
            findViewById<AppCompatRadioButton>(R.id.rbTaxiMeter).isChecked = true
            showPaymentsSupportedByFixedPriceDialog()
        }
        when (paymentType) {
            PaymentType.CREDIT_CARD -> {
                selectedCreditCard = creditCardInfo
                tripPaymentLastThreeNumbers =
                    creditCardInfo?.data?.cardNumberLastThreeDigits
                tripPaymentCardBrand = creditCardInfo?.data?.cardBrand
                findViewById<TextView>(R.id.tvPayment).text = creditCardInfo?.data?.cardType
                findViewById<TextView>(R.id.tvData).text = String.format(
                    getString(R.string.format_payment_method_cc),
                    creditCardInfo?.data?.cardNumberLastThreeDigits
                )
                // Spaces are removed so the brand can match the enum names. For example, "AMERICAN
                // EXPRESS" becomes "AMERICANEXPRESS". A brand matching none of them keeps the
                // previous icon.
                val brand = selectedCreditCard?.data?.cardBrand!!.replace(" ", "")
                val ivPaymentIcon = findViewById<ImageView>(R.id.ivPaymentIcon)
                when {
                    brand == CardBrand.VISA.name -> {
                        ivPaymentIcon.setImageResource(R.drawable.ic_visa)
                    }
                    brand == CardBrand.MASTERCARD.name -> {
                        ivPaymentIcon.setImageResource(R.drawable.ic_mastercard)
                    }
                    brand == CardBrand.AMERICANEXPRESS.name -> {
                        ivPaymentIcon.setImageResource(R.drawable.ic_american_express)
                    }
                    brand == CardBrand.JCB.name -> {
                        ivPaymentIcon.setImageResource(R.drawable.ic_jcb)
                    }
                    brand == CardBrand.DISCOVER.name -> {
                        ivPaymentIcon.setImageResource(R.drawable.ic_discover)
                    }
                }
            }
            PaymentType.CASH -> {
                initCashPaymentMethod()
                clearPromo()
            }
            PaymentType.CREDIT_IN_TAXI -> {
                findViewById<TextView>(R.id.tvPayment).text = getString(
                    PaymentUtils.getPaymentTextResId(
                        tripPaymentMethod!!
                    )
                )
                findViewById<TextView>(R.id.tvData).text = getString(R.string.currency_euro)
                findViewById<ImageView>(R.id.ivPaymentIcon).setImageResource(R.drawable.ic_credit_in_taxi_taxiclick)
            }
            PaymentType.PAY_PAL -> {
                selectedPayPalAccount = payPalInfo
                tripUserPayPalEmail = payPalInfo?.data?.payer?.payerInfo?.email
                findViewById<TextView>(R.id.tvPayment).text =
                    getString(PaymentUtils.getPaymentTextResId(tripPaymentMethod!!))
                findViewById<TextView>(R.id.tvData).text = tripUserPayPalEmail
                findViewById<ImageView>(R.id.ivPaymentIcon).setImageResource(R.drawable.ic_pay_pal)
            }
            PaymentType.SUBSCRIBER -> {
                // Nothing is applied when the company has no subscriberInfo; the fields stay
                // cleared and the payment texts keep their old values. Within the block,
                // subscriberAccount must be non-null or this throws.
                company?.subscriberInfo?.let { companySubscriberInfo ->
                    selectedSubscriberAccount = subscriberAccount
                    subscriberInfo =
                        subscribeRulesPresenter.getDesiredSubscriberInfo(
                            companySubscriberInfo,
                            subscriberAccount!!
                        )
                    tripSubscriberId = subscriberAccount.subscriberId
                    tripSubscriberUserId = subscriberAccount.subscriberUserId
                    tripSubscriberPassword = subscriberInfo?.password
                    findViewById<TextView>(R.id.tvPayment).text = subscriberAccount.subscriberName
                    findViewById<TextView>(R.id.tvData).text = subscriberAccount.subscriberId
                    findViewById<ImageView>(R.id.ivPaymentIcon).setImageResource(R.drawable.ic_subscriber_taxiclick)
                }
            }
            else -> {}
        }
        // Any new payment drops the promo and redraws its entry. With fixed price checked, the
        // price is looked up again, because cached prices are keyed by payment.
        clearPromo()
        updatePromoLayout()
        updateInputs()
        if (findViewById<AppCompatRadioButton>(R.id.rbFixedPrice).isChecked) {
            updatePriceTypeEstimate()
        }
    }

    override fun onPaymentBottomSheetDismissed() {
        paymentBottomSheetWasShown = false
    }

    /**
     * This function is called when the user selects preferences
     *
     * @param preferences is a list of selected preferences
     */

    override fun onPreferencesSelected(preferences: List<Preference>?, notes: String) {
        // checkForUpdatePriceToShow compares with the old selection before storing the new one, so
        // the fixed price is re-requested only when the preferences really changed.
        checkForUpdatePriceToShow(preferences)
        selectedVehiclePreferences = preferences
        pickUpNote = notes
    }

    /**
     * isTripPrepaid comes from the zone's credit-card method with a fixedPrice type, and is true
     * when its payment time is "prePayment". If no such entry exists, the previous value stays. A
     * prepaid fixed-price card trip goes to payment first, an immediate trip to tracking, and a
     * scheduled trip only shows a message. The screen is then reset.
     */
    override fun onCreateTripSuccess(tripId: String) {
        hideBackButton()
        zoneConfig?.paymentMethods!!.forEach { method ->
            if (method.code == PaymentType.CREDIT_CARD.type) {
                method.agreedPriceTypes.forEach { agreedPriceType ->
                    if (agreedPriceType.name == "fixedPrice") {
                        if (agreedPriceType.paymentTime == "prePayment") {
                            isTripPrepaid = true
                        } else {
                            isTripPrepaid = false
                        }
                    }
                }
            }
        }
        Log.d(TAG, ">> isTripPrepaid -> $isTripPrepaid")
        Log.d(TAG, ">> tripPaymentMethod -> $tripPaymentMethod")
        val rbFixedPrice = findViewById<AppCompatRadioButton>(R.id.rbFixedPrice)
        if (rbFixedPrice.isChecked && tripPaymentMethod == PaymentType.CREDIT_CARD.type && isTripPrepaid == true) {
            val paymentParams = HashMap<String, String>()
                    .apply {
                        put("tripId", tripId)
                        put("company", Gson().toJson(company))
                        tripDestinationAddress?.let { put("destinationAddress", Gson().toJson(tripDestinationAddress)) }
                        tripPaymentMethod?.let { put("paymentMethod",  it) }
                        tripPaymentLastThreeNumbers?.let { put("paymentLastThreeNumbers", it) }
                        tripPaymentCardBrand?.let { put("cardBrand", it) }
                        tripUserPayPalEmail?.let { put("payPalEmail", it) }
                        subscriberInfo?.subscriberName?.let { put("subscriberName", it) }
                        put("comingFromScreen", "comingFromScreen")
                        put("pickupAddress", Gson().toJson(tripPickupAddress))
                    }
            navigateToWithIntentExtras(PayBeforeTrackingActivity::class.java, paymentParams)
        } else if (!isScheduledTrip) {
            navigateToTrackingScreen(tripId)
        } else {
            showMessage(R.string.msg_scheduled_trip_booked_successfully)
        }
        resetAllWithCurrentLocation()

        val btnRideNow = findViewById<AppCompatButton>(R.id.btnRideNow)
        btnRideNow.isClickable = true
    }

    /**
     * Logs the cancellation to analytics before the reset.
     */
    private fun triggerMethodTripNotConfirmedAndReset() {
        triggerMethodTripNotConfirmed()
        resetAllWithCurrentLocation()
    }

    private fun triggerMethodTripNotConfirmed(){
        AnalyticsUtils.addEventToAnalytics(
                FirebaseAnalytics.getInstance(this),
                FirebaseAnalyticsMethodValue.DIDNT_CONFIRM_TRIP_BUTTON.value,
                FirebaseAnalyticsEventKey.EVENT_TRIP_NOT_CONFIRMED.key
        )
    }

    /**
     * After the reset, the map recentres on the device and handles the idle position again.
     */
    private fun resetAllWithCurrentLocation() {
        resetAll()
        mapFragment.getMyLocation()
        mapFragment.onMapIdle()
    }

    /**
     * A null error code passes a null message to showError. Ride Now is made clickable again so
     * the user can retry.
     */
    override fun onCreateTripError(businessError: BusinessError) {
        val errorMsg = businessError.errorCode?.let { BusinessError.getErrorMessage(it) }
        showError(errorMsg)

        val btnRideNow = findViewById<AppCompatButton>(R.id.btnRideNow)
        btnRideNow.isClickable = true
    }

    /**
     * An empty note is refused with a message and the previous note is kept.
     */
    override fun onNoteAdded(note: String) {
        if (note.isNotEmpty()) {
            pickUpNote = note
        } else {
            showMessage(R.string.msg_remarks_could_not_be_empty)
        }
    }

    /**
     * Passes the trip id together with the company, the addresses and the payment details as
     * strings. Optional values are added only when non-null.
     */
    private fun navigateToTrackingScreen(tripId: String) {
        val trackingParams = HashMap<String, String>()
                .apply {
                    put("tripId", tripId)
                    put("company", Gson().toJson(company))
                    tripDestinationAddress?.let { put("destinationAddress", Gson().toJson(tripDestinationAddress)) }
                    tripPaymentMethod?.let { put("paymentMethod", it) }
                    tripPaymentLastThreeNumbers?.let { put("paymentLastThreeNumbers", it) }
                    tripPaymentCardBrand?.let { put("cardBrand", it) }
                    tripUserPayPalEmail?.let { put("payPalEmail", it) }
                    subscriberInfo?.subscriberName?.let { put("subscriberName", it) }
                    put("comingFromScreen", "comingFromScreen")
                    put("pickupAddress", Gson().toJson(tripPickupAddress))
                }
        navigateToWithIntentExtras(TrackingActivity::class.java, trackingParams)
    }

    /**
     * Two calendars are handed to the date listener: one for the current time and one to be filled
     * in with the chosen date.
     */
    private fun showDateTimePicker() {
        val currentDate = Calendar.getInstance()
        val date = Calendar.getInstance()
        TaxiDatePicker().apply {
            setListener(DateSetListener(
                    this@MainActivity, currentDate, date))
        }.show(supportFragmentManager, TaxiDatePicker::class.java.name)
    }

    /**
     * The chosen time is written into date, and the gap to now must lie within the companion
     * limits. For example, at 12:00 picking 12:03 gives 180000 ms, below
     * MINIMUM_SCHEDULED_TRIP_TIME, so the error dialog shows. Picking 12:10 gives 600000 ms and is
     * accepted.
     */
    fun openTimePicker(date: Calendar) {
        val calendar = Calendar.getInstance()
        val timePickerDialogListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            date[Calendar.HOUR_OF_DAY] = hourOfDay
            date[Calendar.MINUTE] = minute

            val dateInMilliseconds = date.timeInMillis
            val currentDateIntMilliseconds = Calendar.getInstance().timeInMillis
            if (dateInMilliseconds - currentDateIntMilliseconds < MAXIMUM_SCHEDULED_TRIP_TIME && dateInMilliseconds - Calendar.getInstance().timeInMillis > MINIMUM_SCHEDULED_TRIP_TIME
            ) {
                isScheduledTrip = true
                scheduleTimeMilliseconds = dateInMilliseconds
                showScheduledViews()
                hideRideNowView()

                val tvScheduleTime = findViewById<TextView>(R.id.tvScheduleTime)
                tvScheduleTime.text = getDate(date.timeInMillis, "dd MMMM yyyy   HH:mm")
            } else {
                showScheduleDateErrorDialog()
            }
        }

        // The picker opens at the current hour and minute. false selects the 12-hour clock
        // display.
        TimePickerDialog(this, timePickerDialogListener,
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE], false).show()
    }

    /**
     * Pressing OK reopens the date picker so a time within the promo period can be chosen.
     */
    private fun showScheduleDateNotWithinPromoErrorDialog() {
        val msg = getString(R.string.msg_schedule_within_promo)
        showDialogWithAction(msg, object : ConfirmationDialogListener {
            override fun onClick() {
                showDateTimePicker()
            }
        })
    }

    internal fun showScheduleDateErrorDialog() {
        val msg = getString(R.string.msg_schedule_within_range)
        showDialogWithAction(msg, object : ConfirmationDialogListener {
            override fun onClick() {
                showDateTimePicker()
            }
        })
    }

    private fun showNoteDialog() {
        NoteNoAddressDialog(this, this).show()
    }

    /**
     * The dialog always gets the company's first promo.
     */
    private fun showAddPromoDialog() {
        AddPromoDialog(this, this, company!!.promos!![0]).show()
    }

    private fun showAddNumberOfPassengersDialog() {
        AddNumberOfPassengersDialog(this, this, tripNumberOfPassengers).show()
    }

    /**
     * A percentage promo reads as, for example, "10%". Any other discount type shows the value
     * followed by the company's currency symbol.
     */
    private fun showActivatePromoDialog() {
        val promoMsg =
                when(promo?.discountType) {
                    "percentage" ->
                        String.format(getString(R.string.format_activate_promo_message),
                                company?.name, "${promo?.discountValue}%")
                    else ->
                        String.format(getString(R.string.format_activate_promo_message),
                                company?.name, "${promo?.discountValue}${CurrencyUtils.checkAndGetCurrencySymbol(company?.currency, this)}")
                }
        ActivatePromoDialog(this, this, promoMsg).show()
    }

    /**
     * Returns to the dragging phase. The passenger label, the confirm-pickup text and the hidden
     * trip controls are reset together with the flag.
     */
    private fun pickupLocationNotConfirmed() {
        enableDraggingMap()
        isPickUpConfirmed = false
        // The passenger count goes back to 1 here, its starting value.
        tripNumberOfPassengers = 1

        val tvNumberOfPassengers = findViewById<TextView>(R.id.tvNumberOfPassengers)
        tvNumberOfPassengers.text = tripNumberOfPassengers.toString()

        val btnRideNow = findViewById<AppCompatButton>(R.id.btnRideNow)
        btnRideNow.setText(R.string.btn_confirm_pickup)
        findViewById<CardView>(R.id.cvTripEstimate).gone()
        findViewById<ImageView>(R.id.ivCalender).gone()
        findViewById<CardView>(R.id.cvOptions).gone()
        findViewById<CardView>(R.id.cvDestination).gone()
        findViewById<LinearLayout>(R.id.layoutNumberOfPassengersAndBags).gone()
        findViewById<RelativeLayout>(R.id.rlDestinationLocation).gone()
        updateUIToDefault()

        val bLocation = findViewById<CardView>(R.id.bLocation)
        bLocation.visible()
    }
    
    companion object {
        // A scheduled trip must be more than 5 minutes and less than 30 days ahead.
        private const val MINIMUM_SCHEDULED_TRIP_TIME = 300000L
        private const val MAXIMUM_SCHEDULED_TRIP_TIME = 2592000000L
    }

    /**
     * Locks the map and requests the estimate, which needs the company already stored. The trip
     * controls are shown. The radar is stopped because vehicles no longer need tracking once the
     * pickup is fixed.
     */
    private fun pickupLocationConfirmed() {
        disableDraggingMap()
        estimate()
        updateLocationMarker()
        isPickUpConfirmed = true
        btnRideNow.setText(R.string.ride_now)

        if (isDestinationMandatory == true) {
            btnRideNow.disable()
        }

        cvOptions.visible()
        cvDestination.visible()
        bLocation.gone()
        rlUnPaidPaymentsButton.gone()

        mapFragment.hideDraggingLayout()

        if (isScheduledTrip)
            rlTimeAndDate.visible()
        showBackButton()

        stopRadar()
    }

    /**
     * The pickup marker moves only when the map was dragged and the pickup has full coordinates.
     */
    private fun updateLocationMarker() {
        if (mapFragment.isMapDragged && tripPickupAddress?.location != null
                && tripPickupAddress?.location?.latitude != null && tripPickupAddress?.location?.longitude != null) {
            mapFragment.updateMyLocationMarker(
                    LatLng(tripPickupAddress?.location?.latitude!!,
                            tripPickupAddress?.location!!.longitude!!))
        }
    }

    private fun enableDraggingMap() {
        mapFragment.enableDragging()
    }

    private fun disableDraggingMap() {
        mapFragment.disableDragging()
    }

    /**
     * The entered code must equal the promo's code exactly. Without a promo, nothing happens.
     */
    override fun onAddPromoClick(promoCode: String) {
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

    /**
     * The activated label is shown even when there is no promo. In that case tripPromoId stays
     * unchanged.
     */
    override fun onActivatePromoClick() {
        promo?.let {
            this.tripPromoId = it.id
        }

        hidePromoViews()
        tvPromoActivated.visible()
    }

    /**
     * Checks the favorite limit first. A pickup without a map name cannot be saved, and its name
     * becomes the sheet's suggested name.
     */
    private fun createFavorite() {
        if (!favoritePresenter.isReachedMaxNumOfFavoritePlaces()) {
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

    /**
     * The new favorite becomes the selected one, so the remove icon deletes it.
     */
    override fun onCreateFavoriteSuccess(favoritePlace: FavoritePlace) {
        showMessage(R.string.msg_place_added_to_favorite)
        favoriteSelected = favoritePlace
        ivRemoveFromFavorite.visible()
        ivAddToFavorite.gone()
    }

    /**
     * The favorite saves the current pickup under the entered name. The result comes back in
     * onCreateFavoriteSuccess.
     */
    override fun onFavoriteNameEntered(name: String, actionType: String) {
        val favoritePlaceRequest = FavoritePlaceRequest()
        favoritePlaceRequest.name = name
        favoritePlaceRequest.address = tripPickupAddress

        FirebaseAnalytics.getInstance(this).let {
            AnalyticsUtils.addEventToAnalytics(it,
                    FirebaseAnalyticsMethodValue.FAVORITE_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_FAVORITE_ADD.key)

        }
        this.favoritePresenter.createFavorite(favoritePlaceRequest)

    }

    /**
     * The agreed-price answer is shown as a taximeter estimate and cached as one, so the taximeter
     * radio button can reuse it. "%.2f" uses the default locale: 12.5 becomes "12.50" or "12,50",
     * followed by the currency symbol.
     */
    override fun onEstimateWithAgreedPriceSuccess(priceTypeEstimate: PriceTypeEstimateResponse) {
        taxiMeterEstimateIsBeingCalled = false

        val currency = CurrencyUtils.checkAndGetCurrencySymbol(company?.currency, this)
        val price = String.format("%.2f", priceTypeEstimate.price)
        val fare = price + " " + currency

        taxiMeterEstimateResponse = TaxiMeterEstimateResponse(fare,
                priceTypeEstimate.distance, priceTypeEstimate.distanceUnit, priceTypeEstimate.eta, priceTypeEstimate.route)

        estimationLabel.text = getString(R.string.label_taximeter_price)
        trip_fare_label.text = getString(R.string.trip_fare)
        tvTripFare.text = fare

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

    /**
     * Falls back to the plain taximeter estimate for the same pickup, destination and company.
     */
    override fun onEstimateWithAgreedPriceFailed() {
        mPresenter.estimate(tripPickupAddress!!, tripDestinationAddress!!, company?.id!!)
    }

    /**
     * The price text gets a comma as decimal separator, so "12.50" is shown as "12,50". The
     * response is cached for later radio switches.
     */
    override fun onEstimateSuccess(taxiMeterEstimateResponse: TaxiMeterEstimateResponse) {
        taxiMeterEstimateIsBeingCalled = false

        this.taxiMeterEstimateResponse = taxiMeterEstimateResponse

        estimationLabel.text = getString(R.string.label_taximeter_price)
        trip_fare_label.text = getString(R.string.trip_fare)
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

    /**
     * The estimate card is hidden only while the taximeter is selected, so a visible fixed price
     * stays on screen.
     */
    override fun onEstimateFailed() {
        taxiMeterEstimateIsBeingCalled = false

        if (rbTaxiMeter.isChecked) {
            cvTripEstimate.gone()
        }
    }

    override fun getContentLayout(): Int = R.layout.activity_main

    /**
     * Caches the response under the current payment key and stores the agreed price and route for
     * the request. The first column is always shown for fixed prices.
     */
    override fun onPriceTypeEstimateSuccess(priceTypeEstimate: PriceTypeEstimateResponse) {
        savePriceTypeEstimate(priceTypeEstimate)
        estimationTabLayout.setColumnCollapsed(0, false)
        tripAgreedPrice = priceTypeEstimate.price
        tripRouteId = priceTypeEstimate.estimatedRouteId

        val currencySymbol = CurrencyUtils.checkAndGetCurrencySymbol(company?.currency, this)

        estimationLabel.setText(R.string.label_fixed_price)
        trip_fare_label.setText(R.string.fixed_price_tv)
        tvTripFare.text = "${String.format("%.2f", tripAgreedPrice)} $currencySymbol"
        if(priceTypeEstimate.distance != null) {
            tvTripDistance.text = String.format( getString(R.string.format_distance),
                priceTypeEstimate.distance.toString(), priceTypeEstimate.distanceUnit)
        } else {
            tvTripDistance.text = ""
        }
        if (priceTypeEstimate.eta != null) {
            tvTripETA.text = priceTypeEstimate.eta
        } else {
            tvTripETA.text = ""
        }
        cvTripEstimate.visible()
    }

    /**
     * List equality compares the elements. Only a real change re-requests the fixed price, and
     * only while fixed price is checked.
     */
    private fun checkForUpdatePriceToShow(preferences: List<Preference>?) {
        if (preferences != selectedVehiclePreferences) {
            selectedVehiclePreferences = preferences
            if (rbFixedPrice.isChecked) {
                updatePriceTypeEstimate()
            }
        }
    }

    /**
     * The key holds the payment type, the subscriber id and the preferences, which are the values
     * updatePriceTypeEstimate compares.
     */
    private fun savePriceTypeEstimate(priceTypeEstimateResponse: PriceTypeEstimateResponse) {
        val paymentMethod = PaymentMethods(
            tripPaymentMethod,
            tripSubscriberId,
            selectedVehiclePreferences)
        this.priceTypeEstimates[paymentMethod] = priceTypeEstimateResponse
    }

    /**
     * A cached price is reused only when the type and preferences match and the key's description
     * equals a non-null subscriber id. For example, with cash and no subscriber id nothing
     * matches, so priceTypeEstimate(null) sends a new request. return@forEach only skips to the
     * next entry.
     */
    private fun updatePriceTypeEstimate() {
        var priceTypeEstimate: PriceTypeEstimateResponse? = null
        priceTypeEstimates.forEach {
            if (it.key.type == tripPaymentMethod) {
                if (it.key.vehiclesPreference == selectedVehiclePreferences) {
                    if (it.key.description == tripSubscriberId && tripSubscriberId != null) {
                        priceTypeEstimate = it.value
                    } else if (tripPaymentMethod == PaymentType.SUBSCRIBER.type) {
                        return@forEach
                    }
                }
            }
        }
        priceTypeEstimate(priceTypeEstimate)
    }

    /**
     * When a fixed price cannot be had, the screen falls back to the taximeter. The cached
     * taximeter estimate is shown if there is one; otherwise the estimate card is hidden.
     */
    override fun onPriceTypeEstimateFailed() {
        layoutNumberOfPassengersAndBags.gone()
        if (rbFixedPrice.isChecked) {
            showDialogWithAction(getString(R.string.error_couldnt_proceed_fixed_price),
                object : ConfirmationDialogListener {
                    override fun onClick() { }
                })
            rbTaxiMeter.isChecked = true
            taxiMeterEstimateResponse?.let { onEstimateSuccess(it) } ?: run { cvTripEstimate.gone() }
        }
    }

    /**
     * The radar answer supplies the companyId for the next confirmation and whether the nearby
     * company accepts subscriber payments.
     */
    override fun onGettingVehiclesSuccess(vehicleResponse: VehicleResponse) {
        companyId = vehicleResponse.companyId
        isCompanySubscriberSupported = vehicleResponse.paymentMethods.any { it.code == PaymentType.SUBSCRIBER.type }
        checkTaxiOnTheFlyOption(vehicleResponse)
    }

    /**
     * Without radar data, no company id is kept and the vehicle markers are cleared.
     */
    override fun onGettingVehiclesFailed() {
        companyId = null
        clearVehicles()
    }

    /**
     * The menu item changes only after both user info and app settings have arrived. It is visible
     * when the user, the app and the company all support subscriber payment and the company offers
     * taxi on the fly.
     */
    private fun checkTaxiOnTheFlyOption(company: VehicleResponse) {
        val taxiOnTheFly = navView.menu.findItem(R.id.navMenuTaxiOnTheFly)
        if (gotUserInfo && gotAppSettings) {
            taxiOnTheFly.isVisible = subscriberPaymentMethod != null &&
                    isAppSubscriberSupported &&
                    isCompanySubscriberSupported &&
                    company.taxiOnTheFly
        }
    }

    /**
     * Marks passengers as entered. A different count drops the cached fixed prices and requests a
     * new one. The same count keeps the cache.
     */
    override fun onAddNumberOfPassengersListener(numberOfPassengers: Int) {
        hasInsertedPassengers = true
        tvNumberOfPassengers.text = "$numberOfPassengers"
        tvNumberOfPassengers.hint = ""
        showViewWithAnimation(layoutNumberOfPassengersAndBags)

        if (tripNumberOfPassengers != numberOfPassengers) {
            tripNumberOfPassengers = numberOfPassengers
            priceTypeEstimates = mutableMapOf()
            priceTypeEstimate(null)
        }
    }

    /**
     * Cancelling with no passengers set returns to the taximeter, since a fixed price needs a
     * count.
     */
    override fun onAddNumberOfPassengersCancelledListener(numberOfPassengers: Int) {
        if (numberOfPassengers == 0) {
            rbTaxiMeter.isChecked = true
        }
    }

    /**
     * A first bag count, or a different one, drops the cached fixed prices and requests a new one.
     */
    override fun onAddNumberOfBagsListener(numberOfBags: Int) {
        tvNumberOfBags.text = "$numberOfBags"
        showViewWithAnimation(layoutNumberOfPassengersAndBags)

        if (tripNumberOfBags == null || tripNumberOfBags != numberOfBags) {
            tripNumberOfBags = numberOfBags
            priceTypeEstimates = mutableMapOf()
            priceTypeEstimate(null)
        }
    }

    override fun onAddNumberOfBagsCancelledListener(numberOfBags: Int) { }

    /**
     * Cancels any Animation on the view and fades it in. Clearing the listener stops a listener
     * from an earlier hide from hiding the view when this animation ends.
     */
    private fun showViewWithAnimation(view: View) {
        view.animation?.cancel()
        view.visible()
        view.animate().alpha(1f)
            .setDuration(300L)
            .setListener(null)
    }

    /**
     * The view fades out and is set gone only when the fade ends.
     */
    private fun hideViewWithAnimation(view: View) {
        view.animation?.cancel()
        view.animate().alpha(0f)
            .setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.gone()
                }
            })
    }

    /**
     * The store app's market link is tried first. If no app handles it, the web store page opens
     * instead. The activity then finishes.
     */
    override fun onVersionError(error: String?) {
        showDialogWithAction(error.toString(), object : ConfirmationDialogListener {
            override fun onClick() {
                val appPackageName = packageName
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
                hideKeyboard()
                finish()
            }
        })
    }
}
