package es.torsator.pidetaxi.screens.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.cardview.widget.CardView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.AreaConfig
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.CompanyResponse
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.Preference
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.ZoneConfig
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
import es.torsator.pidetaxi.screens.payments.utils.CardBrand
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils
import es.torsator.pidetaxi.screens.preferences.OnPreferencesSelection
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesPresenter
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsContract
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.extensions.disable

class MainActivity : BaseActivity<MainContract.View, MainPresenter>(),
    MainContract.View, CompaniesContract.View, UserInfoMainContract.View, RegisterFCMContract.View,
    OnPaymentMethodSelection, OnPreferencesSelection, NoteDialogListener,
    LocationCommunicator, OnAddPromoClickListener, OnActivatePromoClickListener,
    FavoriteContract.View, InProgressTripsContract.View, OnFavoriteNameEnteredListener,
    OnStreetNameEnteredListener, OnAddNumberOfPassengersClickListener,
    OnAddNumberOfPassengersAndBagsClickListener {

    private var isAppSubscriberSupported: Boolean = false
    private var company: Company? = null
    private var zoneConfig: ZoneConfig? = null
    private var areaConfig: AreaConfig? = null
    private var tripSubscriberConfig: SubscriberConfig? = null
    private var selectedCreditCard: CreditCardInfo? = null
    private var selectedPayPalAccount: PayPalInfo? = null
    private var selectedSubscriberAccount: SubscriberDataAccount? = null
    private var selectedVehiclePreferences: List<Preference>? = null
    private var sendTaxProfileDataToDispatcher: Boolean? = null
    private var tripPaymentMethod: String? = null
    private var tripPaymentCardBrand: String? = null
    private var tripPaymentLastThreeNumbers: String? = null
    private var tripUserPayPalEmail: String? = null
    private var tripSubscriberId: String? = null
    private var tripSubscriberUserId: String? = null
    private var tripSubscriberPassword: String? = null
    private var pickUpNote: String? = null

    private var gotAppSettings = false
    private var paymentBottomSheetWasShown = false
    private var subscribeRulesPresenter: SubscriberRulesPresenter? = null
    private var subscriberInfo: SubscriberDataAccount? = null

    /**
     * CompaniesContract implementations
     */

    override fun onGettingCompanySuccess(companyResponse: CompanyResponse) {
        // Loading is shown on the companies view and hidden at the end on both the found and the
        // not-found path.
        getCompaniesPresenter().mView?.showLoading()
        // This local shadows the field, and this method never assigns the field itself.
        val company = companyResponse.company
        // Set to null when the response has no company.
        sendTaxProfileDataToDispatcher = company?.sendTaxProfileDataToDispatcher
        // A null areaConfig or zoneConfig keeps the previously stored value instead of clearing
        // it.
        companyResponse.areaConfig?.let {
            areaConfig = it
        }
        companyResponse.zoneConfig?.let {
            zoneConfig = it
        }

        if (company != null) {
            pickupLocationConfirmed()
            getDataFromCompany(company)
            // The ride button stays disabled after company data loads; updateInputs below runs
            // after the default payment method is set.
            findViewById<AppCompatButton>(R.id.btnRideNow).disable()
            initDefaultPaymentMethod()
            updateInputs()
            updatePromoLayout()
            enablePaymentOptionsButtons(true)
            getMPresenter().mView?.hideLoading()
        } else {
            showError(R.string.msg_no_company_found)
        }

        getCompaniesPresenter().mView?.hideLoading()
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
            // Set after the settings are saved, whether or not the update dialog was shown.
            gotAppSettings = true
            // Subscriber payment is supported only when the settings list contains the SUBSCRIBER
            // type string.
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
        // Every field from an earlier selection is cleared first, so card, PayPal or subscriber
        // details never carry over into a trip paid another way.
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
        // Fixed price is kept only when the price-type card is visible and the new method supports
        // it; otherwise the trip falls back to taximeter and the user is told why.
        if (findViewById<CardView>(R.id.cvTripCalculcatorType).visibility == View.VISIBLE &&
            findViewById<AppCompatRadioButton>(R.id.rbFixedPrice).isChecked &&
            !paymentMethodSupportFixedPrice()
        ) {
            // callOnClick only runs the click listener and does not change the checked state, so
            // the radio button is checked explicitly on the next line.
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
                // Throws if the card, its data or its brand is null. Spaces are stripped so a
                // brand such as "AMERICAN EXPRESS" equals the enum name AMERICANEXPRESS; a brand
                // matching no case leaves the previous icon in place.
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
                // subscribeRulesPresenter and subscriberAccount must be non-null or this throws.
                company?.subscriberInfo?.let { subscriberInfo0 ->
                    selectedSubscriberAccount = subscriberAccount
                    subscriberInfo =
                        subscribeRulesPresenter!!.getDesiredSubscriberInfo(
                            subscriberInfo0,
                            subscriberAccount!!
                        )
                    tripSubscriberId = subscriberAccount.subscriberId
                    tripSubscriberUserId = subscriberAccount.subscriberUserId
                    // The password comes from the rules presenter's result, not from the selected
                    // account.
                    tripSubscriberPassword = subscriberInfo?.password
                    findViewById<TextView>(R.id.tvPayment).text = subscriberAccount.subscriberName
                    findViewById<TextView>(R.id.tvData).text = subscriberAccount.subscriberId
                    findViewById<ImageView>(R.id.ivPaymentIcon).setImageResource(R.drawable.ic_subscriber_taxiclick)
                }
            }
            else -> {}
        }
        // Runs for every payment type, so CASH clears the promo twice; clearing is applied before
        // the promo layout and inputs are refreshed.
        clearPromo()
        updatePromoLayout()
        updateInputs()
        // The estimate is recalculated only for fixed price, after all selection state above has
        // been updated.
        if (findViewById<AppCompatRadioButton>(R.id.rbFixedPrice).isChecked) {
            updatePriceTypeEstimate()
        }
    }

    override fun onPaymentBottomSheetDismissed() {
        // Cleared so the payment bottom sheet can be shown again.
        paymentBottomSheetWasShown = false
    }

    /**
     * This function is called when the user selects preferences
     *
     * @param preferences is a list of selected preferences
     */

    override fun onPreferencesSelected(preferences: List<Preference>?, notes: String) {
        // Called while selectedVehiclePreferences still holds the previous list; the new list and
        // notes are stored afterwards.
        checkForUpdatePriceToShow(preferences)
        selectedVehiclePreferences = preferences
        pickUpNote = notes
    }

}
