package es.torsator.pidetaxi.screens.main

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.cardview.widget.CardView
import com.google.firebase.analytics.FirebaseAnalytics
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.AreaConfig
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.PaymentMethod
import es.torsator.pidetaxi.entities.TaxiMeterEstimateResponse
import es.torsator.pidetaxi.entities.ZoneConfig
import es.torsator.pidetaxi.enums.AgreedPriceTypes
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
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
import es.torsator.pidetaxi.screens.paymentmethods.OnPaymentMethodSelection
import es.torsator.pidetaxi.screens.payments.unpaid_trips_listing.UnpaidTripsListActivity
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.preferences.OnPreferencesSelection
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsContract
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.CallUtils
import es.torsator.pidetaxi.utils.LocationUtils
import es.torsator.pidetaxi.utils.extensions.invisible

class MainActivity : BaseActivity<MainContract.View, MainPresenter>(), MainContract.View,
    CompaniesContract.View, UserInfoMainContract.View, RegisterFCMContract.View, OnPaymentMethodSelection,
    OnPreferencesSelection, NoteDialogListener, LocationCommunicator, OnAddPromoClickListener,
    OnActivatePromoClickListener, FavoriteContract.View, InProgressTripsContract.View,
    OnFavoriteNameEnteredListener, OnStreetNameEnteredListener,
    OnAddNumberOfPassengersClickListener, OnAddNumberOfPassengersAndBagsClickListener {

    private var company: Company? = null
    private var companyId: String? = null
    private var paymentMethods: List<PaymentMethod>? = null
    private var taxiMeterEstimateResponse: TaxiMeterEstimateResponse? = null
    /**
     * Null means no bag count has been entered; with fixed price and mandatory bags it blocks
     * booking until the dialog supplies one.
     */
    private var tripNumberOfBags: Int? = null
    private var tripPaymentMethod: String? = null
    private var tripPickupAddress: Address? = null
    /**
     * Null and false differ here: only false forces the passengers and bags dialog before booking,
     * so null lets the booking go on.
     */
    private var hasInsertedPassengers: Boolean? = null

    private var zoneConfig: ZoneConfig? = null
    private var isPickUpConfirmed = false

    /**
     * Reading this before it is assigned throws, so the ride-now and calendar taps must not run
     * before areaConfig is set.
     */
    private lateinit var areaConfig: AreaConfig

    /**
     * With a null company, tvData gets null text while the payment is still set to cash.
     */
    private fun initCashPaymentMethod() {
        tripPaymentMethod = PaymentType.CASH.type
        findViewById<TextView>(R.id.tvPayment).text = getString(R.string.cash).toUpperCase()
        findViewById<TextView>(R.id.tvData).text = company?.currencyIso
        findViewById<ImageView>(R.id.ivPaymentIcon).setImageResource(R.drawable.ic_cash_taxiclick)
    }

    private fun init() {
        getMapFragment().setLocationCommunicator(this)

        // Must pass the same value as the rlDestinationLocation listener, since both open the
        // destination search.
        findViewById<CardView>(R.id.cvDestination).setOnClickListener { navigateToSearchScreen(findViewById<TextView>(R.id.tvCurrentdest).text.toString(), 4) }

        findViewById<RelativeLayout>(R.id.rlMyLocation).setOnClickListener { navigateToSearchScreen(findViewById<TextView>(R.id.tvCurrentLocation).text.toString(), 3) }

        findViewById<RelativeLayout>(R.id.rlDestinationLocation).setOnClickListener { navigateToSearchScreen(findViewById<TextView>(R.id.tvDestinationLocation).text.toString(), 4) }

        findViewById<CardView>(R.id.cvSideMenuButton).setOnClickListener { openDrawer() }

        findViewById<RelativeLayout>(R.id.rlUnPaidPaymentsButton).setOnClickListener { navigateTo(UnpaidTripsListActivity::class.java) }

        findViewById<CardView>(R.id.cvBackButton).setOnClickListener { triggerMethodTripNotConfirmedAndReset() }

        findViewById<AppCompatButton>(R.id.btnRideNow).setOnClickListener {
            AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this),
                FirebaseAnalyticsMethodValue.RIDE_NOW_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_TRIP_BOOKING.key)
            // The first tap only looks up the company for the pickup point. Booking happens on a
            // later tap, once isPickUpConfirmed is set.
            if (isPickUpConfirmed) {
                if (areaConfig.canBookTrip) {
                    // Fixed price is selected but the chosen payment method doesn't support it.
                    if (!this.isPaymentMethodSelectedAllowed(AgreedPriceTypes.FIXED_PRICE, tripPaymentMethod)
                        && findViewById<AppCompatRadioButton>(R.id.rbFixedPrice).isChecked) {
                        // Ends the click here, so no trip is created until a payment method that
                        // allows fixed price is chosen.
                        return@setOnClickListener showPaymentsSupportedByFixedPriceDialog()
                    }
                    // && binds tighter than ||, so the dialog opens when fixed price is checked
                    // with mandatory bags and no bag count, or when passengers are mandatory and
                    // hasInsertedPassengers is exactly false, whatever the price type.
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
                // Does nothing while tripPickupAddress is null. Throws if its location, latitude
                // or longitude is null.
                tripPickupAddress?.let { getCompany(it.location!!.latitude!!, it.location!!.longitude!!, companyId) }
            }
        }

        findViewById<CardView>(R.id.bLocation).setOnClickListener {
            if (LocationUtils.checkIfGPSEnabled(this)) {
                getMapFragment().getMyLocation()
                LocationUtils.setCurrentCoords(this)
            }
        }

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
            // The clear icon is hidden once there is no destination left to clear.
            findViewById<ImageView>(R.id.ivClearDestinationAddress).invisible()
        }

        findViewById<AppCompatButton>(R.id.btnBookScheduled).setOnClickListener {
            AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this),
                    FirebaseAnalyticsMethodValue.SCHEDULE_TRIP_CLICKED.value,
                    FirebaseAnalyticsEventKey.EVENT_TRIP_BOOKING.key)
            handleCreateTrip()
        }

        findViewById<ImageView>(R.id.ivResetScheduledTrip).setOnClickListener { triggerMethodTripNotConfirmedAndReset() }

        findViewById<ImageView>(R.id.ivAddToFavorite).setOnClickListener { createFavorite() }

        findViewById<ImageView>(R.id.ivRemoveFromFavorite).setOnClickListener { }

        findViewById<ImageButton>(R.id.ibCall).setOnClickListener {
            AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this),
                FirebaseAnalyticsMethodValue.CONFIRM_PICKUP_COMPANY_CALL_BUTTON_CLICKED.value,
                FirebaseAnalyticsEventKey.EVENT_COMPANY_CALL.key)
            CallUtils.initateCallingSequence(company?.companyData?.phone, this)
        }

        // For any choice other than fixed price, the promo layout is refreshed only while no promo
        // is shown as activated.
        findViewById<RadioGroup>(R.id.rgTypeOfPrice).setOnCheckedChangeListener { _, i ->
            if (i == findViewById<AppCompatRadioButton>(R.id.rbFixedPrice).id) {
                this@MainActivity.initiateFixedPriceCall()
            } else if (findViewById<PideTaxiTextView>(R.id.tvPromoActivated).visibility != View.VISIBLE) {
                updatePromoLayout()
            }
        }

        // Reuses the cached estimate when one exists, so switching back to the taxi meter does not
        // request a new one.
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
     * Asks for bags only: bags are flagged mandatory and passengers are not.
     */
    private fun showAddNumberOfBagsDialog(){
        showAddNumberOfPassengersAndBagsDialog(true, false)
    }

    /**
     * True only when the company lists a method that the application and the company both support,
     * whose name equals tripPaymentMethod, and that carries the given price type. A null company
     * or a null method list gives false.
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
                                // Leaves only the price type loop. The outer loop keeps running,
                                // but once true the result never goes back to false.
                                break
                            }
                        }
                    }
                }

            }
        }

        return isPaymentMethodAllowed
    }
}
