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
import es.torsator.pidetaxi.entities.PredictedArea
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

class MainActivity : BaseActivity<MainContract.View, MainPresenter>(), MainContract.View,
    CompaniesContract.View, UserInfoMainContract.View, RegisterFCMContract.View, OnPaymentMethodSelection ,
    OnPreferencesSelection, NoteDialogListener, LocationCommunicator, OnAddPromoClickListener,
    OnActivatePromoClickListener, FavoriteContract.View, InProgressTripsContract.View,
    OnFavoriteNameEnteredListener, OnStreetNameEnteredListener, OnAddNumberOfPassengersClickListener,
    OnAddNumberOfPassengersAndBagsClickListener {

    private val TAG = "MainActivity"

    /**
     * Lazy, so the lookup happens after the layout exists. The cast throws if R.id.map is missing
     * or is not a LocationFragment.
     */
    private val mapFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.map) as LocationFragment
    }

    /**
     * Holds one estimate per payment method. A key can map to null.
     */
    private var priceTypeEstimateResponse: MutableMap<PaymentMethods, PriceTypeEstimateResponse?> = mutableMapOf()


    private val radarLiveData by lazy {
        RadarLiveData(pidetaxiApplication)
    }
    private var radarDisposable : Disposable? = null
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Decides whether onResume restarts the radar.
     */
    private var isPickUpConfirmed = false


    /**
     * One lazily created instance is reused, so unregisterReceiver in onPause removes the same
     * object that onResume registered.
     */
    private val mainReceiver by lazy {
        MainActivityReceiver()
    }

    private val stopRadarReceiver by lazy {
        StopRadarReceiver()
    }

    private val companiesPresenter by lazy {
        CompaniesPresenter()
    }


    var scheduleTimeMilliseconds: Long? = null
    private var isScheduledTrip = false
    private var canScheduleTrip: Boolean? = null

    private var company: Company? = null
    private var companyId: String? = null
    private var subscriberInfo: SubscriberDataAccount? = null
    private var subscriberPaymentMethod: String? = null
    private var selectedSubscriberAccount: SubscriberDataAccount? = null
    private var isAppSubscriberSupported = false
    private var isCompanySubscriberSupported = false
    private var areaConfig: AreaConfig = AreaConfig(true, true)
    private var zoneConfig: ZoneConfig? = null

    private var map: GoogleMap? = null

    private var paymentMethodBottomSheet: PaymentMethodBottomSheet? = null
    private var paymentBottomSheetWasShown = false
    private var registerFCMPresenter: RegisterFCMPresenter? = null
    private var userInfoPresenter: UserInfoPresenter? = null
    private var favoritePresenter: FavoritePresenter? = null
    private var inProgressTripsPresenter: InProgressTripsPresenter? = null
    private var gotAppSettings = false
    private var gotUserInfo = false
    private var userTimestamp: String? = null

    private var taxiMeterEstimateResponse : TaxiMeterEstimateResponse? = null
    private var taxiMeterEstimateIsBeingCalled = false
    private var hasCalculator: Boolean? = null
    private var isDestinationMandatory: Boolean? = null
    private var sendTaxProfileDataToDispatcher: Boolean? = null

    //internal trip data
    private var paymentMethods: List<PaymentMethod>? = null
    private var tripPaymentMethod: String? = null
    private var tripPaymentCardBrand: String? = null
    private var tripPaymentLastThreeNumbers: String? = null
    private var tripUserPayPalEmail: String? = null
    private var tripPickupAddress: Address? = null
    private var tripDestinationAddress: Address? = null
    private var previousDestination: Address? = null
    /**
     * Defaults to one passenger. The bag count stays null until it is entered.
     */
    private var tripNumberOfPassengers = 1
    private var tripNumberOfBags: Int? = null
    private var hasInsertedPassengers: Boolean? = false
    private var tripPromoId: String? = null
    private var tripRouteId: Int? = null
    private var tripSubscriberConfig: SubscriberConfig? = null
    private var tripSubscriberId: String? = null
    private var tripSubscriberPassword: String? = null
    private var tripSubscriberUserId: String? = null
    private var isTripPrepaid: Boolean? = null
    private var pickUpNote = ""

    private var selectedCreditCard: CreditCardInfo? = null
    private var selectedPayPalAccount: PayPalInfo? = null
    private var promo: Promo? = null
    private var vehiclePreferences: List<Preference>? = null
    private var selectedVehiclePreferences: List<Preference>? = null
    private var favoriteSelected: FavoritePlace? = null


    private var googlePickupLocationIsPopularPlace : Boolean = false
    private var isGooglePopularPlace = false

    private var tripAgreedPrice : Double? = null
    private var denySimultaneousTrips: Boolean? = null
    private var lastPredictedArea : PredictedArea? = null

    private var subscribeRulesPresenter: SubscriberRulesPresenter = SubscriberRulesPresenter()

    override var toolbarType: ToolbarType = ToolbarType.NO_TOOLBAR

    override var mPresenter: MainPresenter = MainPresenter()

    /**
     * The config is stored before validation so that trip creation reads the rules just entered.
     */
    private val subscriberRulesDialogListener = object : SubscriberRulesDialog.SubscriberRulesDialogListener {
        override fun onSubscriberRulesFilled(subscriberConfig: SubscriberConfig) {
            tripSubscriberConfig = subscriberConfig
            validateStreetNameAndCreateTrip()
            Log.e("SUBSCRIBER CONFIG", Gson().toJson(subscriberConfig))
        }
    }

    /**
     * The dialog cannot be dismissed, so logging out is the only way past a failed user-info
     * fetch.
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
     * fullScreenWindow runs before super.onCreate because requestWindowFeature only takes effect
     * if called before any content is added to the window.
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
        // Stores the device time zone ID, such as "Europe/Madrid", not a time value.
        userTimestamp = TimeZone.getDefault().id
    }



    override fun onResume() {
        super.onResume()
        // These flags are reset on every resume, so user info is fetched again and passenger input
        // counts as not yet entered.
        gotUserInfo = false
        hasInsertedPassengers = false
        getUserInfo()
        // The radar is restarted on resume only while the pickup is unconfirmed. Once confirmed,
        // the disposals from onPause/onStop leave it stopped.
        if (!isPickUpConfirmed) {
            reinitiateRadar()
        }
        updateSubscriberInfoList()
        // Registration here is paired with unregistration in onPause, so broadcasts reach the
        // activity only while it is in the foreground.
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

    private fun checkUnpaidTrips(){
        // The unpaid-payments button is visible only when at least one unpaid trip is stored, and
        // hidden otherwise.
        if (LocalStorage.unPaidTripsList.size > 0){
            findViewById<RelativeLayout>(R.id.rlUnPaidPaymentsButton).visible()
        }else{
            findViewById<RelativeLayout>(R.id.rlUnPaidPaymentsButton).gone()
        }
    }

    override fun onPause() {
        super.onPause()
        clearVehicles()
        stopRadar()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopRadarReceiver)
    }

    /**
     * compositeDisposable is lateinit, so it must be assigned before the first onPause or onStop,
     * or reading it throws. Once disposed, a CompositeDisposable immediately disposes anything
     * added later, so a restarted radar needs a new instance.
     */
    private fun stopRadar(){
        compositeDisposable.dispose()
        radarDisposable?.dispose()
    }

    /**
     * stopRadar may already have run in onPause. Disposing an already disposed Disposable has no
     * further effect.
     */
    override fun onStop() {
        super.onStop()
        stopRadar()
    }

    /**
     * The payment option buttons start disabled. The default payment method is cash.
     */
    private fun initViews() {
        initDefaultPaymentMethod()
        enablePaymentOptionsButtons(false)
    }

    private fun fullScreenWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    /**
     * Does nothing until a company is set. The presenter must return a non-null list, or the !!
     * throws.
     */
    private fun updateSubscriberInfoList() {
        company?.let {
            it.subscriberInfo = mPresenter.updateSubscriberInfoList(it.subscriberInfo)
            paymentMethodBottomSheet?.updateSubscriberData(company?.id, company?.subscriberInfo!!)
        }
    }
    private fun initDefaultPaymentMethod() {
        // Resetting to cash also drops any promo applied earlier.
        tripPaymentMethod = PaymentType.CASH.type
        initCashPaymentMethod()
        clearPromo()
    }

    /**
     * Of the actions registered in onResume, only the scheduled-booking failure triggers a
     * reaction here.
     */
    inner class MainActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "es.torsator.pidetaxi.tripScheduledBookedFailed") {
                showScheduledTripFailed()
            }
        }
    }

    /**
     * Lets other components stop the radar through a local broadcast while this activity is
     * resumed.
     */
    inner class StopRadarReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "es.torsator.pidetaxi.stopRadar") {
                stopRadar()
            }
        }
    }

}
