package es.torsator.pidetaxi.screens.main

import android.util.Log
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.AreaConfig
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.PaymentMethod
import es.torsator.pidetaxi.entities.Preference
import es.torsator.pidetaxi.entities.Promo
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.entities.UserResponse
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMContract
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMPresenter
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
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.preferences.OnPreferencesSelection
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesDialog
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesPresenter
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsContract
import es.torsator.pidetaxi.utils.CallUtils
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.invisible
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.language.LocaleManager
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity<MainContract.View, MainPresenter>(), MainContract.View,
    CompaniesContract.View, UserInfoMainContract.View, RegisterFCMContract.View, OnPaymentMethodSelection,
    OnPreferencesSelection, NoteDialogListener, LocationCommunicator, OnAddPromoClickListener,
    OnActivatePromoClickListener, FavoriteContract.View, InProgressTripsContract.View,
    OnFavoriteNameEnteredListener, OnStreetNameEnteredListener, OnAddNumberOfPassengersClickListener,
    OnAddNumberOfPassengersAndBagsClickListener {

    private val TAG = MainActivity::class.java.simpleName
    private var gotUserInfo = false
    private var canScheduleTrip: Boolean? = null
    private var companyId: String? = null
    private var company: Company? = null
    private var denySimultaneousTrips: Boolean? = null
    private var isDestinationMandatory: Boolean? = null
    private var paymentMethods: List<PaymentMethod>? = null
    private var vehiclePreferences: List<Preference>? = null
    private var promo: Promo? = null
    private var hasCalculator: Boolean? = null
    private lateinit var registerFCMPresenter: RegisterFCMPresenter
    private lateinit var subscribeRulesPresenter: SubscriberRulesPresenter
    private lateinit var areaConfig: AreaConfig

    private var tripPromoId: String? = null
    private var pickUpNote: String? = null
    private var scheduleTimeMilliseconds: Long? = null
    private var isGooglePopularPlace: Boolean = false
    var isScheduledTrip: Boolean = false

    private var tripPickupAddress: Address? = null
    private var tripDestinationAddress: Address? = null
    private var tripPaymentMethod: String? = null
    private var tripSubscriberConfig: SubscriberConfig? = null
    private var previousDestination: Address? = null

    private var selectedVehiclePreferences: List<Preference>? = null
    private var selectedCreditCard: CreditCardInfo? = null
    private var selectedPayPalAccount: PayPalInfo? = null
    private var selectedSubscriberAccount: SubscriberDataAccount? = null

    private var tripSubscriberId: String? = null
    private var tripSubscriberUserId: String? = null
    private var tripSubscriberPassword: String? = null

    private var subscriberPaymentMethod: String? = null
    private var subscriberInfo: SubscriberDataAccount? = null
    private var paymentBottomSheetWasShown: Boolean = false
    private var hasInsertedPassengers: Boolean? = null


    // Subscriber payments must pass the subscriber rules before a trip is created. Every other
    // payment method goes straight to street-name validation.
    private fun handleCreateTrip() {
        // Reset on every booking attempt, whichever branch runs below.
        hasInsertedPassengers = false
        if (this.tripPaymentMethod == PaymentType.SUBSCRIBER.type) {
            this.subscriberInfo?.let {
                // The destination rule is checked before the rules dialog, so the dialog is never
                // shown while a required destination is missing.
                if (this.subscribeRulesPresenter.isSubscriberRuleToAddressRequired(it.rules)
                    && this.tripDestinationAddress == null
                ) {
                    this.showMessage(R.string.msg_destination_address_is_required)
                } else if (this.subscribeRulesPresenter.isSubscriberRulesNotNull(it.rules)
                    && this.tripSubscriberConfig == null
                ) {
                    // Shown only while no config is stored. Once the listener stores a non-null
                    // config, the next attempt skips the dialog. selectedSubscriberAccount must be
                    // set whenever subscriberInfo is, or this throws.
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
                // A subscriber payment without loaded subscriber info stops here and no trip is
                // created.
                this.showMessage(R.string.msg_subscriber_info_not_found)
            }
        } else {
            this.validateStreetNameAndCreateTrip()
        }
    }

    private val subscriberRulesDialogListener =
        object : SubscriberRulesDialog.SubscriberRulesDialogListener {

            // The config is stored even when null, and validation runs right away without asking
            // for the rules again.
            override fun onReceiveResponse(config: SubscriberConfig?, subscriberAccount: SubscriberDataAccount) {
                this@MainActivity.tripSubscriberConfig = config
                this@MainActivity.validateStreetNameAndCreateTrip()
            }

            override fun onAddNewSubscriberAccount() {
                // Sends the user back to subscriber account selection instead of creating the
                // trip.
                selectPaymentMethodSubscriber()
                this@MainActivity.showMessage(R.string.msg_you_have_to_adding_a_subscriber_account)
            }

            override fun onTokenExpired() {
            }
        }


     // Copies the company's flags into fields read later by updateInputs, showInProgressTrips and
     // the schedule icon.
     private fun getDataFromCompany(company: Company) {
        this.companyId = company.id
        this.company = company
        this.hasCalculator = company.hasCalculator
        this.canScheduleTrip = company.canScheduleTrip
        this.denySimultaneousTrips = company.denySimultaneousTrips
        this.isDestinationMandatory = company.isDestinationMandatory
        val manager = LocaleManager(this@MainActivity)
        Log.d(TAG, "> canIssueInvoicing -> ${company.canIssueInvoicing}")
        // The invoicing flag is written only when the company sends one. A null leaves the stored
        // value unchanged.
        company.canIssueInvoicing?.let {
            manager.setCanIssueInvoicing(it)
        }
        this.paymentMethods = company.paymentMethods
        // Null company preferences leave vehiclePreferences null rather than an empty list.
        this.vehiclePreferences = company.preferences?.let { this.mPresenter.filterVehiclePreferences(it) }
        this.promo = this.mPresenter.getPromoFromCompany(company)

        // The call button's visibility follows the company phone.
        CallUtils.changeVisibilityOfCallImageViewBasedOnPhone(this.rlCallButton, company.companyData?.phone)

        // Scheduling is offered only when both the area and the company allow it
        if (this.areaConfig.canScheduleTrip && this.canScheduleTrip == true)
            ivCalender.visible()
            else
                ivCalender.gone()
    }


    // With trips in progress, booking either fails when simultaneous trips are denied or waits for
    // confirmation. With none, it starts directly.
    override fun showInProgressTrips(trips: ListBaseResponse<List<Trip>>) {
        if (trips.result.isNotEmpty()) {
            // A null flag counts as allowing simultaneous trips.
            if (this.denySimultaneousTrips == true) {
                showError(R.string.msg_simultaneous_trips_not_allowed)
            } else {
                this.showConfirmationDialog(R.string.msg_you_have_trips_in_progress_are_you_sure_you_want_to_book_another_trip,
                    R.string.btn_yes,
                    R.string.btn_no,
                    object : ConfirmationDialogListener {
                        // This listener does nothing. Only the second one starts the booking.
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

    private fun enablePaymentOptionsButtons(enable: Boolean) {
        this.paymentLayout.isEnabled = enable
        this.tvOptions.isEnabled = true
    }

    private fun updateInputs() {
        // Ride now needs both a company and a pickup. A destination is needed only when
        // isDestinationMandatory is true, and null counts as optional.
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

    private fun updatePromoLayout() {
        // Promo views appear only for credit card payment. If no promo is loaded, the current
        // views stay as they are.
        if (this.tripPaymentMethod == PaymentType.CREDIT_CARD.type) {
            if (promo != null) {
                // A promo with a code offers "add". A promo without a code offers "activate".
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

    // Resets the trip choices. tripDestinationAddress, company and the company flags keep their
    // values.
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

    private fun clearDestination() {
        this.tripDestinationAddress = null
        this.tvDestinationLocation.text = ""
        this.cvDestination.visible()
        this.ivClearDestinationAddress.invisible()
        this.cvTripEstimate.gone()
        this.rlDestinationLocation.gone()
        this.hideTripCalculator()
        // Falls back to the taxi meter option once the estimate and calculator are hidden.
        this.rbTaxiMeter.isChecked = true
        // Without a destination, the button is disabled only when a destination is mandatory and a
        // pickup is already set.
        if (isDestinationMandatory == true && tripPickupAddress != null) {
            this.btnRideNow.disable()
        } else {
            this.btnRideNow.enable()
        }
        this.getMapFragment().removeDestinationMarker()
    }

    private fun clearPromo() {
        this.hidePromoViews()
        this.tripPromoId = null
    }

    override fun onRegisterFCMSuccess() {
        this.registerFCMPresenter.saveRegisteredForFCM(true)
    }

    override fun onGettingUserInfoSuccess(userResponse: UserResponse) {
        // userNameTv may be null, and then the name is simply not shown.
        this.userNameTv?.let {
            val userNameFormat = this.getString(R.string.format_nav_menu_user_name)
            it.text = String.format(userNameFormat, userResponse.user.firstName, userResponse.user.lastName)
        }
        userResponse.user.email?.let {
            this.userEmailTv.text = it
        } ?: run {
            // Cleared rather than left as is, so an earlier value does not remain when the user
            // has no email.
            this.userEmailTv.text = ""
        }
        this.gotUserInfo = true

        // Null when the user has no subscriber payment method.
        this.subscriberPaymentMethod = userResponse.user.paymentMethods.find { it == PaymentType.SUBSCRIBER.type }

        // User info can arrive after the payment sheet was shown, so the sheet is shown again with
        // the new data.
        checkIfPaymentBottomSheetWasOpened()
    }

    private fun checkIfPaymentBottomSheetWasOpened() {
        if (paymentBottomSheetWasShown) {
            // Skipped while the main button reads "confirm pickup", so the sheet does not reappear
            // during that step.
            if (btnRideNow.text.toString() != getString(R.string.btn_confirm_pickup)) {
                showPaymentMethodBottomSheet()
            }
        }
    }
}
