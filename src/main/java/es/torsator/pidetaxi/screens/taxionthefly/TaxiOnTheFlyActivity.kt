/*
 * Books an immediate taxi trip for a vehicle ID the user types in, paid with a subscriber account
 * of a chosen company. The flow starts in onCreate, which starts the location provider. The first
 * non-zero fix is reverse-geocoded into pickUpAddress, and that triggers the company list fetch.
 * Continue asks for the selected company at the pickup point, and a bookable area opens the
 * subscribers bottom sheet. Picking an account runs the rule checks, then the street-name prompts,
 * then createTrip. The result arrives as local broadcasts, which are only received between
 * onResume and onPause, and success opens tracking with the tripId stored by onCreateTripSuccess.
 */
package es.torsator.pidetaxi.screens.taxionthefly

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.model.LatLng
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
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.modules.companies.CompaniesContract
import es.torsator.pidetaxi.modules.companies.CompaniesPresenter
import es.torsator.pidetaxi.screens.location.LocationContract
import es.torsator.pidetaxi.screens.location.LocationPresenter
import es.torsator.pidetaxi.screens.main.MainContract
import es.torsator.pidetaxi.screens.main.MainPresenter
import es.torsator.pidetaxi.screens.main.OnStreetNameEnteredListener
import es.torsator.pidetaxi.screens.main.StreetNameBottomSheet
import es.torsator.pidetaxi.screens.main.utils.TripRequestType
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.payments.utils.TripType
import es.torsator.pidetaxi.screens.subscriber.subscriber_configurations.SubscriberConfigurationsActivity
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesDialog
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesPresenter
import es.torsator.pidetaxi.screens.taxiontheFly.subscribers_bottom_sheet.TOTFSubscribersBottomSheet
import es.torsator.pidetaxi.screens.taxionthefly.companies_dialog.CompaniesDialog
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.location.LocationChangeListener
import es.torsator.pidetaxi.utils.location.LocationProvider
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils

import java.util.TimeZone

/**
 * Serves as the view for four presenters and as the listener for location, the bottom sheet and
 * the street-name prompt, so most state lives in the mutable fields below.
 */
class TaxiOnTheFlyActivity : BaseActivity<TaxiOnTheFlyContract.View, TaxiOnTheFlyPresenter>(),
        TaxiOnTheFlyContract.View, MainContract.View, CompaniesContract.View, TOTFSubscribersBottomSheet.Communicator,
        LocationContract.View, LocationChangeListener, OnStreetNameEnteredListener {

    override fun getContentLayout() = R.layout.activity_taxi_on_the_fly

    override var mPresenter = TaxiOnTheFlyPresenter()
    /**
     * Main, companies and location presenters are attached in onCreate before any of their
     * requests are made, so their callbacks reach this activity.
     */
    private val mainPresenter by lazy { MainPresenter() }
    private val companiesPresenter by lazy { CompaniesPresenter() }
    /**
     * Not attached in this class; only its query helpers (rule checks, account lookup) are called.
     */
    private val subscriberRulesPresenter = SubscriberRulesPresenter()
    private val locationPresenter = LocationPresenter()

    /**
     * This activity is both the context and the change listener; the provider is started by
     * getCurrentLocation and stopped after the first non-zero fix.
     */
    private val location: LocationProvider by lazy { LocationProvider(this, this) }

    private var companies = listOf<Company>()

    private var pickUpAddress: Address? = null
    /**
     * Starts as an empty config; replaced by the rules dialog result or the configuration screen
     * result before the trip is built.
     */
    private var subscriberConf: SubscriberConfig? = SubscriberConfig()
    /**
     * Account picked in the bottom sheet; supplies subscriberId and subscriberUserId to the
     * request.
     */
    private var subscriberAccount: SubscriberDataAccount? = null
    /**
     * Entry from subscriberInfoList that matches the picked account; carries the rules and the
     * password used in the request.
     */
    private var subscriberInfo: SubscriberDataAccount? = null
    /**
     * Filled from the company response and may be null when that company has no subscriber info.
     */
    private var subscriberInfoList: List<SubscriberDataAccount>? = listOf()
    private var tripDestinationAddress: Address? = null

    private var totfSubscribersBottomSheet: TOTFSubscribersBottomSheet? = null
    private var createTripRequest: CreateTripRequest? = null

    private var selectedCompany: Company? = null
    /**
     * Set by onCreateTripSuccess and read when the success broadcast arrives; if it is still null
     * then, an empty string is passed to tracking.
     */
    private var tripId: String? = null
    private var userTimezone: String? = null

    /**
     * Lazy, so the same receiver instance is registered in onResume and unregistered in onPause.
     */
    private val receiver by lazy { TaxiOnTheFlyReceiver() }

    override var toolbarType = ToolbarType.NORMAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.taxi_on_the_fly)

        mainPresenter.attachView(this)
        companiesPresenter.attachView(this)
        locationPresenter.attachView(this)

        initViews()
        getCurrentLocation()

        // Stored as a zone id such as "Europe/Madrid" and copied into every trip request.
        userTimezone = TimeZone.getDefault().id
    }

    override fun onResume() {
        super.onResume()
        // Refreshes subscriber data after returning from another screen, before broadcasts are
        // listened for again.
        updateSubscriberInfoList()
        // Booking results broadcast while the activity is paused are not delivered, because no
        // receiver is registered then.
        registerBroadcastReceiver()
    }

    override fun onPause() {
        super.onPause()
        unregisterBroadcastReceiver()
    }

    private fun registerBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter().apply {
            addAction("es.torsator.pidetaxi.tripBookingFailed")
            addAction("es.torsator.pidetaxi.tripBookingFailedUserBlocked")
            addAction("es.torsator.pidetaxi.tripBookingSucceed")
        })
    }

    private fun unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    //region Init views
    private fun initViews() {
        // The company label opens the picker; Continue starts the company lookup for the pickup
        // point.
        findViewById<TextView>(R.id.tvChooseCompany).setOnClickListener { showCompaniesDialog() }
        findViewById<AppCompatButton>(R.id.btnContinue).setOnClickListener { getCompany() }
    }

    private fun showCompaniesDialog() {
        // The current selection is passed so the dialog can reflect it; the list is empty until
        // onGettingCompaniesSuccess runs.
        CompaniesDialog(this, companiesDialogListener, companies, selectedCompany).show()
    }

    private val companiesDialogListener = object : CompaniesDialog.Listener {
        override fun onCompanySelected(company: Company) {
            selectedCompany = company
            // Only the label and selection change; nothing is fetched until Continue is pressed.
            findViewById<TextView>(R.id.tvChooseCompany).text = company.name
        }
    }
    //endregion

    private fun getCompany() {
        // Both a taxi ID and a company are required; if the pickup address is not resolved yet,
        // the click does nothing and shows no message.
        if (findViewById<EditText>(R.id.etTaxiId).text.toString().isNotEmpty() && selectedCompany != null) {
            pickUpAddress?.let {
                // Assumes the geocoded pickup address always carries a location with both
                // coordinates.
                companiesPresenter.getCompany(it.location!!.latitude!!, it.location!!.longitude!!,
                        selectedCompany!!.id)
            }
        } else
            showMessage(R.string.msg_all_data_are_required)
    }

    private fun getCurrentLocation() {
        // Shows the loading state while the first location fix is awaited.
        showLoading()
        location.start()
    }

    private fun getAddressByLatLng(latitude: Double, longitude: Double) {
        locationPresenter.getAddressByLatLng(this, LatLng(latitude, longitude))
    }

    private fun getCompanies() {
        pickUpAddress?.let {
            // Company list is looked up by the pickup coordinates, so it runs again each time a
            // new pickup address is geocoded.
            mPresenter.getCompanies(it.location!!)
        }
    }

    private fun createTrip() {
        // Preconditions: selectedCompany, subscriberAccount and subscriberInfo are non-null, which
        // the Continue check and handleCreateTrip establish on the normal path.
        val request = CreateTripRequest().apply {
            companyId = selectedCompany!!.id
            bookingType = TripRequestType.NOW.value
            paymentMethod = PaymentType.SUBSCRIBER.type
            userTimezone = this@TaxiOnTheFlyActivity.userTimezone
            pickupAddress = this@TaxiOnTheFlyActivity.pickUpAddress
            // Destination is optional and only set when the configuration screen returned one.
            tripDestinationAddress?.let {
                destinationAddress = it
            }
            remarks = getString(R.string.taxi_on_the_fly)
            subscriberId = subscriberAccount!!.subscriberId
            subscriberUserId = subscriberAccount!!.subscriberUserId
            subscriberPassword = subscriberInfo!!.password
            // paymentMethod was just set to SUBSCRIBER, so this branch always runs and guarantees
            // a non-null subscriberConfig, falling back to an empty one.
            if (paymentMethod == PaymentType.SUBSCRIBER.type) {
                if (subscriberConf != null)
                    subscriberConfig = subscriberConf!!

                if (subscriberConfig == null)
                    subscriberConfig = SubscriberConfig()
            }
            // Vehicle ID is read at request time, so edits made after pressing Continue are
            // included.
            vehicleIDToPreAssign = findViewById<EditText>(R.id.etTaxiId).text.toString()
            tripType = TripType.TAXI_ON_THE_FLY.type
        }
        // Analytics event is logged before the request is sent, whatever its outcome.
        AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this),
                FirebaseAnalyticsMethodValue.TAXI_ON_THE_FLY_TRIP_CLICKED.value,
                FirebaseAnalyticsEventKey.EVENT_TRIP_BOOKING.key)
        mainPresenter.createTrip(request)
    }

    /**
     * Chooses the next step from the picked subscriber's rules: rules that need an address open
     * the configuration screen, other rules open the rules dialog, and no rules go straight to
     * street-name validation.
     */
    private fun handleCreateTrip() {
        if (subscriberInfo != null) {
            if (subscriberInfo != null) {
                if (subscriberRulesPresenter.isSubscriberRuleToAddressRequired(subscriberInfo!!.rules)) {
                    navigateToSubscriberConfiguration()
                } else if (subscriberRulesPresenter.isSubscriberRulesNotNull(subscriberInfo!!.rules)) {
                    SubscriberRulesDialog(this, subscriberInfo!!, subscriberAccount!!,
                            subscriberRulesDialogListener).show()
                } else {
                    validateStreetNameAndCreateTrip()
                }
            } else validateStreetNameAndCreateTrip()
        } else
            showMessage(R.string.msg_subscriber_info_not_found)
    }


    /**
     * Every path to createTrip goes through here; each prompt answer re-enters this method through
     * onStreetNameEntered. For example, with a blank pickup and a blank destination street, the
     * pickup sheet shows first, then the destination sheet, and only then the trip is created.
     */
    private fun validateStreetNameAndCreateTrip() {
        if (pickUpAddress?.streetName.isNullOrBlank()) {
            StreetNameBottomSheet.newInstance("pickupAddress")
                    .show(supportFragmentManager, StreetNameBottomSheet::class.java.name)
        } else if (tripDestinationAddress != null && tripDestinationAddress?.streetName.isNullOrBlank()) {
            StreetNameBottomSheet.newInstance("destinationAddress")
                    .show(supportFragmentManager, StreetNameBottomSheet::class.java.name)
        } else {
            createTrip()
        }
    }

    private val subscriberRulesDialogListener = object : SubscriberRulesDialog.SubscriberRulesDialogListener {
        override fun onSubscriberRulesFilled(subscriberConfig: SubscriberConfig) {
            // Keeps the dialog result so createTrip copies it into the request.
            subscriberConf = subscriberConfig
            createTripRequest?.subscriberConfig = subscriberConf
            // Street names are checked before creating the trip, as on every other path.
            validateStreetNameAndCreateTrip()

            // Logs the filled config as JSON at error level.
            Log.e("SUBSCRIBER CONFIG", Gson().toJson(subscriberConfig))
        }
    }

    /**
     * The type key must match the strings passed to StreetNameBottomSheet.newInstance; an unknown
     * key changes nothing but still re-runs validation.
     */
    override fun onStreetNameEntered(name: String, argAddressType: String) {
        when (argAddressType) {
            "pickupAddress" -> pickUpAddress?.streetName = name
            "destinationAddress" -> tripDestinationAddress?.streetName = name
        }
        // If the entered name is blank, validation shows the same sheet again.
        validateStreetNameAndCreateTrip()
    }

    override fun onCreateTripError(businessError: BusinessError) {
        // With no error code, showError receives null.
        showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
    }

    // Refreshes subscriberInfoList and the data shown in the subscribers bottom sheet
    private fun updateSubscriberInfoList() {
        // Prefers the selected company's own subscriber info; otherwise re-processes the list
        // already held. Without a selected company nothing is refreshed.
        if (selectedCompany != null) {
            if (selectedCompany?.subscriberInfo != null) {
                subscriberInfoList = mPresenter.updateSubscriberInfoList(selectedCompany?.subscriberInfo)
                // The bottom sheet is only updated if it has been created by
                // showTaxiOnTheFlyBottomSheet.
                totfSubscribersBottomSheet?.updateSubscriberData(selectedCompany!!.id, selectedCompany?.subscriberInfo!!)
            } else if (selectedCompany != null) {
                subscriberInfoList = mPresenter.updateSubscriberInfoList(subscriberInfoList)
                subscriberInfoList?.let {
                    totfSubscribersBottomSheet?.updateSubscriberData(selectedCompany!!.id, it)
                }
            }
        }
    }

    //region OnLocationChangeListener
    override fun onLocationChange(latitude: Double, longitude: Double) {

        // Only the exact (0.0, 0.0) pair is treated as "no fix"; (40.4, 0.0) is accepted. The
        // first accepted fix triggers one geocode and stops further updates.
        if (latitude != 0.0 || longitude != 0.0) {
            getAddressByLatLng(latitude, longitude)
            location.stop()
        }
    }
    //endregion

    //region MainContract.View
    override fun onGettingAppSettingsSuccess(appSettingsResponse: AppSettingsResponse) {
        // do nothing
    }

    /**
     * Version errors are ignored on this screen.
     */
    override fun onVersionError(error: String?) {
        // do nothing
    }
    //endregion

    //region CompaniesContract.View
    override fun onGettingCompaniesSuccess(companies: List<Company>) {
        // Cached for the company picker.
        this.companies = companies
    }

    /**
     * Failing to load companies closes the screen through the non-cancelable dialog.
     */
    override fun onGettingCompaniesFailed() {
        showNoTaxiOnTheFlyDialog()
    }

    override fun onGettingCompanySuccess(companyResponse: CompanyResponse) {
        // Booking is allowed only when areaConfig exists and permits it; otherwise the screen
        // offers only a way out.
        if (companyResponse.areaConfig != null && companyResponse.areaConfig!!.canBookTrip) {
            var subscriberInfoListString: String? = null
            // Replaces the stored list with the response's list, which onAccountSelected later
            // searches for the picked account.
            subscriberInfoList = companyResponse.company?.subscriberInfo

            subscriberInfoList?.apply {
                // An empty list is sent as null rather than "[]", so the sheet receives null both
                // for no data and for an empty list.
                if (isNotEmpty())
                    subscriberInfoListString = Gson().toJson(subscriberInfoList)
            }
            showTaxiOnTheFlyBottomSheet(subscriberInfoListString)
        } else {
            showNoTaxiOnTheFlyDialog()
        }
    }

    /**
     * Not cancelable, so its button is the only way out, and it finishes the activity.
     */
    private fun showNoTaxiOnTheFlyDialog() {
        DialogUtils.showDialogWithActionNotCancelable(this,
                getString(R.string.msg_there_is_no_taxi_on_the_fly_in_this_area),
                object : ConfirmationDialogListener {
                    override fun onClick() {
                        this@TaxiOnTheFlyActivity.hideKeyboard()
                        finish()
                    }
                })
    }
    //endregion

    //region TOTFSubscribersBottomSheet Listener
    private fun showTaxiOnTheFlyBottomSheet(subscriberInfoListString: String?) {
        totfSubscribersBottomSheet = TOTFSubscribersBottomSheet.
                newInstance(subscriberInfoListString, selectedCompany!!.id)
        totfSubscribersBottomSheet?.show(supportFragmentManager, TOTFSubscribersBottomSheet::class.java.name)
    }

    override fun onAccountSelected(subscriberAccount: SubscriberDataAccount) {
        this.subscriberAccount = subscriberAccount
        // Precondition: subscriberInfoList was set by onGettingCompanySuccess; the matched entry
        // supplies rules and password.
        subscriberInfo = subscriberRulesPresenter.getDesiredSubscriberInfo(subscriberInfoList!!, subscriberAccount)
        handleCreateTrip()
    }

    override fun onCreateTripSuccess(tripId: String) {
        // Only stored; navigation waits for the success broadcast.
        this.tripId = tripId
    }
    //endregion

    //region LocationContract.View
    override fun onAreaDataReceived(address: android.location.Address, position: LatLng) {
        // Each geocoded pickup replaces the previous one and reloads the companies for that
        // position.
        pickUpAddress = locationPresenter.createAddressFromGeoCode(address, position)
        getCompanies()
    }

    override fun onAreaDataReceived(addressList: List<android.location.Address>, position: LatLng) {
        // Only the first result is used; an empty list leaves pickUpAddress unset, so Continue
        // stays silent.
        if (addressList.isNotEmpty()) {
            onAreaDataReceived(addressList[0], position)
        }
    }

    //endregion

    private fun navigateToTrackingScreen(tripId: String) {
        // All extras are strings; company and pickup address go as JSON, and the company name and
        // subscriber name are added only when present.
        val extras = HashMap<String, String>()
        extras["tripId"] = tripId
        selectedCompany?.apply {
            name?.let { extras["companyName"] = it }
        }
        extras["company"] = Gson().toJson(selectedCompany)
        extras["pickupAddress"] = Gson().toJson(pickUpAddress)
        extras["paymentMethod"] = PaymentType.SUBSCRIBER.type
        subscriberInfo?.apply {
            subscriberName?.let { extras["subscriberName"] = it }
        }

        // Tells the tracking screen which flow opened it.
        extras["comingFromScreen"] = "taxiOnTheFlyActivity"

        navigateToWithIntentExtras(TrackingActivity::class.java, extras)
    }

    private fun navigateToSubscriberConfiguration() {
        // The configuration screen receives the company id and the pickup address, subscriber info
        // and account as JSON, and returns its result to onActivityResult.
        val bundle = Bundle()
        bundle.putString("companyId", selectedCompany!!.id)
        bundle.putString("pickupAddress", Gson().toJson(pickUpAddress))
        bundle.putString("subscriberInfo", Gson().toJson(subscriberInfo))
        bundle.putString("subscriberAccount", Gson().toJson(subscriberAccount))

        navigateToWithResult(SubscriberConfigurationsActivity::class.java, bundle, Constant.RC_SUBSCRIBER_CONFIG)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or unrelated results are ignored, leaving the booking flow paused.
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.RC_SUBSCRIBER_CONFIG) {
            val extras = getDataResult(data!!)
            // A missing "subscriberConfig" extra makes fromJson return null; createTrip then falls
            // back to an empty config.
            val subscriberConfig = Gson().fromJson(extras?.getString("subscriberConfig"),
                    SubscriberConfig::class.java)
            val destinationAddressString = extras?.getString("destinationAddress")
            // The destination is only replaced when the screen returned one, keeping any earlier
            // value otherwise.
            if (destinationAddressString != null) {
                tripDestinationAddress = Gson().fromJson(destinationAddressString, Address::class.java)
            }
            subscriberConf = subscriberConfig
            // Re-enters the common path so street names are checked before the trip is created.
            validateStreetNameAndCreateTrip()
        }
    }

    //region TaxiOnTheFly Broadcast Receiver
    inner class TaxiOnTheFlyReceiver : BroadcastReceiver() {
        /**
         * Loading is hidden for any received action, including ones not matched below.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            hideLoading()
            when {
                // Both failure actions show a dialog whose button closes the screen; only the
                // message differs.
                intent?.action == "es.torsator.pidetaxi.tripBookingSucceed" -> navigateToTrackingScreen(tripId ?: "")
                intent?.action == "es.torsator.pidetaxi.tripBookingFailed" -> showDialogWithAction(getString(R.string.error_booking_failed),
                        object : ConfirmationDialogListener {
                            override fun onClick() {
                                finish()
                            }
                        })
                intent?.action == "es.torsator.pidetaxi.tripBookingFailedUserBlocked" -> showDialogWithAction(getString(R.string.error_booking_failed_user_blocked),
                        object : ConfirmationDialogListener {
                            override fun onClick() {
                                finish()
                            }
                        })
            }
        }
    }
    //endregion
}
