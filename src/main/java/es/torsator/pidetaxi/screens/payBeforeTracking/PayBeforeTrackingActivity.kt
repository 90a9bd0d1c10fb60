/*
 * Shows a trip's price, payment method and any promo or voucher discount before tracking starts,
 * and lets the user pay. TripDetailsPresenter delivers the trip to onGettingTripDetailsSuccess,
 * which fills the price and payment fields and calls updateView; intent extras add card, wallet,
 * company and address details. pay() sends the request through PayBeforeTrackingPresenter, and a
 * challenge URL opens SecurePaymentActivity, whose result, like the local broadcasts received
 * while resumed, sets isPaid and routes to TrackingActivity for NOW bookings or to main for
 * SCHEDULED ones. When the company requires tax data, payment waits until TaxProfileListActivity
 * returns it.
 */
package es.torsator.pidetaxi.screens.payBeforeTracking

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.ApplyVoucherRequest
import es.torsator.pidetaxi.entities.ApplyVoucherResponse
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.PayResponse
import es.torsator.pidetaxi.entities.PayTripInvoiceRequest
import es.torsator.pidetaxi.entities.Resource
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.entities.TripDetails
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.main.utils.TripRequestType
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils
import es.torsator.pidetaxi.screens.securepayment.SecurePaymentActivity
import es.torsator.pidetaxi.screens.taxprofile.listing.TaxProfileListActivity
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.screens.trips.details.TripDetailsContract
import es.torsator.pidetaxi.screens.trips.details.TripDetailsPresenter
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.JSONUtils
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.language.LocaleManager
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils

import kotlinx.android.synthetic.main.activity_pay_before_tracking.*

class PayBeforeTrackingActivity : BaseActivity<PayBeforeTrackingContract.View, PayBeforeTrackingPresenter>(), PayBeforeTrackingContract.View, TripDetailsContract.View {

    // Read from the intent, then replaced by the id in each trip details response; it is also the
    // key passed to LocalStorage.removePaidTrip.
    private var tripId: String? = null
    // Compared against the PaymentType values in updateView; a value matching neither type leaves
    // the card and wallet rows as the layout set them. updateView asserts it non-null.
    private var paymentMethod: String? = ""
    private var paymentLastThreeNumbers: String? = null
    private var cardBrand: String? = null
    private var paymentId: String? = null
    private var payPalEmail: String? = null
    // Compared with TripRequestType NOW and SCHEDULED values; a null or other value makes every
    // routing `when` in this class do nothing.
    private var bookingType: Int? = null
    private var subscriberName: String? = null
    // Both prices are stored as two-decimal strings formatted in the default locale, so finalPrice
    // may hold a comma, e.g. "12,50", which activatePromoOrVoucherIfFound turns back into 12.5.
    private var originalPrice: String? = null
    private var finalPrice: String? = null
    private var currencySymbol: String? = null
    private var currencyIso: String? = null
    private var driverName: String? = null

    // Raw JSON from the "company" extra; company is its parsed form and is serialized again when
    // handing off to TrackingActivity.
    private var companyString: String? = null
    private var company: Company? = null

    private var pickupAddress: Address? = null
    private var destinationAddress: Address? = null

    // Refreshed from LocaleManager each time the view is initialised or updated.
    private var canIssueInvoicing: Boolean? = null
    private var subscriberId: String? = null
    private var subscriberUserId: String? = null

    // Starts false and becomes true only after a successful RC_PORTUGAL_INVOICE result; pay()
    // checks it only when sendTaxProfileDataToDispatcher is true.
    private var taxProfileDataReceived: Boolean? = false
    private var sendTaxProfileDataToDispatcher: Boolean? = null

    private var taxData: TaxData? = null

    // Taken from the first promo resource, or else the first voucher resource, of the trip; both
    // must be set before the discount row is filled.
    private var discountType: String? = null
    private var discountValue: String? = null

    // Registered in onResume and unregistered in onPause, so payment broadcasts reach this screen
    // only while it is in the foreground.
    private var paycometPaymentResponseBroadcastReceiver = PaycometPaymentResponseBroadcastReceiver()

    // Once true, pay() no longer calls the presenter and only routes onward. securePayment starts
    // true and is not reassigned here, so the secure-payment branches depend only on the returned
    // flag.
    private var isPaid = false
    private var securePayment = true

    // Second presenter for loading trip details; this activity implements TripDetailsContract.View
    // to receive its callbacks.
    var tripDetailsPresenter = TripDetailsPresenter()

    override var mPresenter: PayBeforeTrackingPresenter = PayBeforeTrackingPresenter()

    override var toolbarType: ToolbarType = ToolbarType.NONE

    override fun getContentLayout(): Int {
        return R.layout.activity_pay_before_tracking
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Attached before getTripDetails so the details callback has a view to deliver to.
        tripDetailsPresenter.attachView(this)

        tripId = intent?.getStringExtra("tripId")

        tripId?.let {
            tripDetailsPresenter.getTripDetails(it)
        }

        // With the marker extra, getDataFromIntent requests trip details a second time and
        // updateView runs at once with intent data, so the intent must carry paymentMethod for the
        // non-null assertion in updateView.
        if (intent.hasExtra("comingFromScreen")) {
            getDataFromIntent()
            updateView()
        }

        initView()
    }

    // Copies the hand-off extras into fields; company and addresses arrive as JSON strings and are
    // parsed with Gson, the addresses only when their extra is present.
    private fun getDataFromIntent() {
        tripId = intent.getStringExtra("tripId")
        paymentMethod = intent.getStringExtra("paymentMethod")
        paymentLastThreeNumbers = intent.getStringExtra("paymentLastThreeNumbers")
        cardBrand = intent.getStringExtra("cardBrand")
        paymentId = intent.getStringExtra("paymentId")

        subscriberName = intent.getStringExtra("subscriberName")

        payPalEmail = intent.getStringExtra("payPalEmail")

        companyString = intent.getStringExtra("company")

        company = Gson().fromJson(companyString, Company::class.java)

        // Null when no company was passed, which pay() treats the same as false, so no tax data is
        // required.
        sendTaxProfileDataToDispatcher = company?.sendTaxProfileDataToDispatcher

        val pickupAddressString = intent.getStringExtra("pickupAddress")
        if (pickupAddressString != null) {
            pickupAddress = Gson().fromJson(pickupAddressString, Address::class.java)
        }

        val destinationAddressString = intent.getStringExtra("destinationAddress")
        if (destinationAddressString != null) {
            destinationAddress = Gson().fromJson(destinationAddressString, Address::class.java)
        }

        tripId?.let {
            tripDetailsPresenter.getTripDetails(it)
        }
    }

    // Hides the discount summary and disables the apply button until the voucher field holds text;
    // the watcher re-enables it for any non-empty input.
    private fun initView() {
        tvThankYouPb.text = String.format(getString(R.string.thanks_for_using),getString(R.string.app_name))

        voucherLayoutBefore.gone()
        applyVoucherBtnBefore.disable()

        voucherCodeEtBefore.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                if(text.isNotEmpty()) {
                    applyVoucherBtnBefore.enable()
                }else{
                    applyVoucherBtnBefore.disable()
                }
            }
        })


        payBtnBefore.setOnClickListener {
            // Logged on every click, including clicks after payment that only navigate.
            AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this@PayBeforeTrackingActivity), FirebaseAnalyticsMethodValue.PAY_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_PAYING.key)
            pay()
        }

        applyVoucherBtnBefore.setOnClickListener {
            applyVoucher()
        }

        //region Invoice
        canIssueInvoicing = LocaleManager(this).canIssueInvoicing
        //endregion

        if(getString(R.string.app_name) == "TaxiClick"){
            // The extra label is shown only when the app_name string equals that literal.
            tvPaycometPb.visibility = View.VISIBLE
        }
    }

    // Fills the price, currency and payment-method rows and shows the discount summary while
    // hiding voucher entry; onGettingTripDetailsSuccess reverses those two when the trip has no
    // promo or voucher.
    private fun updateView() {

        // After both blocks, costTv shows originalPrice whenever it is set, else finalPrice. It
        // shows "0" only when both prices are null.
        finalPrice?.let{
            costTv.text = it
        } ?: kotlin.run{
            costTv.text = "0"
        }
        originalPrice?.let{
            costTv.text = it
        }
        currencySymbolTv.text = currencySymbol
        voucherLayoutBefore.visible()
        applyVoucherLayoutBefore.gone()

        // Generic label from the resource; the card brand or wallet text below may overwrite it.
        paymentTypeTv.setText(PaymentUtils.getPaymentTextResId(paymentMethod!!))

        when (paymentMethod) {
            PaymentType.CREDIT_CARD.type -> {
                paymentMethodDataTv.visible()
                // Intent data is used only when both last digits and brand are present; otherwise
                // the card is looked up by paymentId in the stored user's cards. Spaces are
                // removed from the brand before choosing the icon, e.g. "American Express" becomes
                // "AmericanExpress".
                if (paymentLastThreeNumbers?.isNotEmpty() == true && cardBrand?.isNotEmpty() == true) {
                    paymentMethodDataTv.text = String.format(getString(R.string.format_cc), paymentLastThreeNumbers)
                    cardBrand?.replace(" ", "")?.let {
                        paymentTypeTv.text = it
                        paymentTypeIv.setImageResource(PaymentUtils.getCardBrandResId(it))
                    }
                } else {
                    paymentId?.let { id ->

                        LocalStorage.getUser()?.creditCardsInfo?.forEach {
                            // Every matching card overwrites the text, so the last match in the
                            // list wins.
                            if (it.id == id) {
                                paymentMethodDataTv.text = String.format(getString(R.string.format_cc), it.data?.cardNumberLastThreeDigits)

                                it.data?.let {
                                    it.cardBrand?.replace(" ", "")?.let {
                                        paymentTypeTv.text = it
                                        paymentTypeIv.setImageResource(PaymentUtils.getCardBrandResId(it))
                                    }
                                }
                            }
                        }
                    }
                }
            }
            PaymentType.PAY_PAL.type -> {
                paymentTypeTv.text = getString(R.string.payment_method_pay_pal)
                paymentMethodDataTv.visible()
                // An email from the intent takes precedence; otherwise the stored wallet entry
                // with the same paymentId supplies it.
                if (payPalEmail?.isNotEmpty() == true) {
                    paymentMethodDataTv.text = payPalEmail
                }else if (paymentId != null) {
                    LocalStorage.getUser()?.payPalInfo?.forEach {
                        if (it.id == paymentId) {
                            // Plain let runs even when the email is null, so a matching entry
                            // without an email sets payPalEmail and the text to null.
                            it.data?.payer?.payerInfo?.email.let{
                                payPalEmail = it
                                paymentMethodDataTv.text = payPalEmail
                            }
                        }
                    }
                }
                paymentTypeIv.setImageResource(R.drawable.ic_pay_pal)
            }
        }

        canIssueInvoicing = LocaleManager(this).canIssueInvoicing
    }

    // Parses the stored discount and final price, converting a comma decimal separator to a dot
    // first; nothing changes unless both the type and a numeric discount are present, while a
    // missing final price is shown as 0.
    private fun activatePromoOrVoucherIfFound() {
        val discountValueAux = discountValue?.toDoubleOrNull()
        val finalPriceValueAux = finalPrice?.replace(",", ".")?.toDoubleOrNull()

        if(discountType != null && discountValueAux != null) {
            updatePromoOrVoucherView(discountType!!, discountValueAux, finalPriceValueAux)
        }
    }


    // Four outcomes: already paid routes by booking type; tax data required but missing opens a
    // mandatory-invoice dialog; tax data received pays with its country and taxId; otherwise pays
    // with an empty request. If tax data was required but parsed to null, nothing is sent.
    private fun pay() {
        val payTripRequest = PayTripInvoiceRequest()
        if (!isPaid) {
            if (sendTaxProfileDataToDispatcher == true) {
                if (taxProfileDataReceived == false) {
                    showDialogWithAction(getString(R.string.msg_invoice_mandatory), object : ConfirmationDialogListener {
                        override fun onClick() {
                            navigateToRequestPortugalInvoice()
                        }
                    })
                } else {
                    taxData?.let { taxData ->
                        mPresenter.pay(tripId!!, payTripRequest.apply {
                            country = taxData.country
                            taxId = taxData.taxId
                        })
                    }
                }
            } else {
                tripId?.let {
                    mPresenter.pay(it, payTripRequest)
                }
            }
        } else {
            when(bookingType){
                TripRequestType.NOW.value -> navigateToTrackingActivity()
                TripRequestType.SCHEDULED.value -> goToMain()
            }
        }
    }

    // An empty code or a missing tripId sends nothing.
    private fun applyVoucher() {
        val voucherCode = voucherCodeEtBefore.text.toString()
        if (voucherCode.isNotEmpty()) {
            val request = ApplyVoucherRequest(voucherCode)
            tripId?.let { mPresenter.applyVoucher(it, request) }
        }
    }

    // The result comes back to onActivityResult as RC_PORTUGAL_INVOICE, which stores the tax data
    // and calls pay() again.
    private fun navigateToRequestPortugalInvoice() {
        val params = Bundle()
        params.putBoolean("actionRequestPortugalInvoice", true)
        navigateToWithResult(TaxProfileListActivity::class.java, params, Constant.RC_PORTUGAL_INVOICE)
    }


    override fun onPaySuccess(payResponse: PayResponse) {
        // The trip is removed from the stored paid-trip list before deciding whether a
        // secure-payment challenge is needed.
        tripId?.let {
            LocalStorage.removePaidTrip(it)
        }

        // A challenge URL means the payment still needs confirmation in SecurePaymentActivity; its
        // outcome returns as RC_SECURE_PAYMENT.
        if(payResponse.challengeUrl != null){
            val params = Bundle().apply {
                putString("securePaymentUrl", payResponse.challengeUrl)
            }
            navigateToWithResult(SecurePaymentActivity::class.java, params, Constant.RC_SECURE_PAYMENT)
        }else{
            when(bookingType){
                TripRequestType.NOW.value -> navigateToTrackingActivity()
                TripRequestType.SCHEDULED.value -> goToMain()
            }
        }
    }

    override fun onPayFailure(businessError: BusinessError) {
        // Every failure shows the already-paid message, whatever the error; confirming clears the
        // stored trip and returns to main.
        showDialogWithAction(getString(R.string.error_trip_already_paid), object : ConfirmationDialogListener {
            override fun onClick() {
                tripId?.let {
                    LocalStorage.removePaidTrip(it)
                }
                goToMain()
            }
        })
    }


    override fun onApplyVoucherSuccess(applyVoucherResponse: ApplyVoucherResponse) {
        voucherLayoutBefore.visible()
        updatePromoOrVoucherView(applyVoucherResponse.discountType, applyVoucherResponse.discountValue.toDouble(), applyVoucherResponse.finalPrice)
        voucherCodeEtBefore.text.clear()
    }

    override fun onApplyVoucherFailed() {
    }

    // Percentage discounts get "%" as unit and all other types the currency symbol, e.g. type
    // "percentage" with 10 gives "10.0" with "%" through format_price; a null final price is shown
    // as 0.0.
    private fun updatePromoOrVoucherView(discountType: String, discountValue: Double, finalPrice: Double?) {
        val currency = when (discountType) {
            "percentage" -> {
                "%"
            }
            else -> {
                currencySymbol
            }
        }
        discountTvBefore.text = String.format(getString(R.string.format_price), discountValue.toString(), currency)

        val finalPriceFormatted = finalPrice ?: "0".toDouble()

        toPayTvBefore.text = String.format(getString(R.string.format_price), finalPriceFormatted.toString(), currencySymbol)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is handled; a cancelled child screen leaves payment state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Constant.RC_PORTUGAL_INVOICE -> {
                    // The child screen must return data with a result bundle; both are asserted
                    // non-null.
                    val dataResult = getDataResult(data!!)!!
                    val taxDataString = dataResult.getString("taxData")

                    taxData = taxDataString?.let {
                        JSONUtils.fromJson<TaxData>(it)
                    }

                    // Set before calling pay() so the tax-data branch proceeds to the presenter
                    // instead of showing the dialog again.
                    taxProfileDataReceived = true
                    pay()
                }
                Constant.RC_SECURE_PAYMENT -> {
                    val dataResult = getDataResult(data!!)!!
                    val securePaymentSuccess = dataResult.getBoolean("securePaymentSuccess")

                    // Confirmed: mark paid, turn the button into continue, hide voucher entry and
                    // route. Declined: reset the button, clear the stored trip and return to main.
                    if (securePaymentSuccess && securePayment) {

                        isPaid = true


                        payBtnBefore.setText(R.string.btn_pay_continue)
                        applyVoucherLayoutBefore.gone()

                        when(bookingType){
                            TripRequestType.NOW.value -> navigateToTrackingActivity()
                            TripRequestType.SCHEDULED.value -> goToMain()
                        }


                    } else if (!securePaymentSuccess && securePayment) {

                        isPaid = false

                        payBtnBefore.setText(R.string.btn_pay)

                        tripId?.let {
                            LocalStorage.removePaidTrip(it)
                        }

                        goToMain()
                    }
                }
                Constant.RC_INVOICE -> {
                    val dataResult = getDataResult(data!!)!!
                    val taxDataString = dataResult.getString("taxData")

                    taxDataString?.let {
                        JSONUtils.fromJson<TaxData>(it)
                    }

                    // Records the invoice-request event only after a successful result.
                    AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this@PayBeforeTrackingActivity), FirebaseAnalyticsMethodValue.REQUEST_INVOICE_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_REQUEST_INVOICE.key)
                }
            }
        }
    }

    // Overwrites the price, currency, payment and booking fields from the response; card and
    // wallet details still come only from the intent extras.
    override fun onGettingTripDetailsSuccess(tripDetails: TripDetails) {
        tripId = tripDetails.id

        // Formats with two decimals in the default locale, e.g. 12.5 becomes "12.50" or "12,50".
        originalPrice = String.format("%.2f", tripDetails.price)
        finalPrice = String.format("%.2f", tripDetails.finalPrice)
        currencySymbol = tripDetails.currency
        currencyIso = tripDetails.currencyIso
        driverName = tripDetails.taxiDriverName
        paymentMethod = tripDetails.paymentMethod
        paymentId = tripDetails.paymentId
        bookingType = tripDetails.bookingType

        when (paymentMethod) {
            PaymentType.CREDIT_CARD.type -> {
                paymentLastThreeNumbers = intent?.getStringExtra("paymentLastThreeNumbers")
                cardBrand = intent?.getStringExtra("cardBrand")
            }
            PaymentType.PAY_PAL.type -> {
                payPalEmail = intent?.getStringExtra("payPalEmail")
            }
        }

        updateView()

        // A promo takes precedence over a voucher, and only the first resource of each kind is
        // used.
        var promoResourcesList = tripDetails.resources.filter { r -> r.resourceType == "promo" }
        var voucherResourcesList = tripDetails.resources.filter { r -> r.resourceType == "voucher" }

        if(promoResourcesList.isNotEmpty()){
            updateVoucherViewBasedOnElementifExists(promoResourcesList[0])
        }else if(voucherResourcesList.isNotEmpty()){
            updateVoucherViewBasedOnElementifExists(voucherResourcesList[0])
        }else {
            // No discount on the trip: hide the summary and offer voucher entry.
            voucherLayoutBefore.gone()
            applyVoucherLayoutBefore.visible()
        }
    }

    // Stores the resource's discount type and value, switches to the discount summary and fills
    // it.
    private fun updateVoucherViewBasedOnElementifExists(tempResource: Resource) {
        discountType = tempResource.relationData.discountType
        discountValue = tempResource.relationData.discountValue.toString()

        voucherLayoutBefore.visible()
        applyVoucherLayoutBefore.gone()

        activatePromoOrVoucherIfFound()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A different trip restarts this screen with only the new tripId and finishes this
        // instance; if the new intent has no tripId, nothing happens.
        if(intent?.getStringExtra("tripId") != tripId){
            var map = hashMapOf<String, String>()

            intent?.getStringExtra("tripId")?.let {
                map["tripId"] = it
                navigateToWithIntentExtras(PayBeforeTrackingActivity::class.java, map)
                hideKeyboard()
                finish()
            }
        }else{

            // setIntent is needed so getDataFromIntent reads the new extras; trip details are
            // requested here and again inside getDataFromIntent.
            setIntent(intent)
            tripId = intent?.getStringExtra("tripId")

            tripId?.let {
                tripDetailsPresenter.getTripDetails(it)
            }

            getDataFromIntent()
        }
    }

    // Builds the extras TrackingActivity expects, adding optional values only when set; company
    // and pickup address are always serialized, and the comingFromScreen marker is always added.
    fun navigateToTrackingActivity() {
        var map = hashMapOf<String, String>()

        tripId?.let {
            map.put("tripId", it)
        }

        var companyJson: String = Gson().toJson(company)

        map.put("company", companyJson)

        destinationAddress?.let {
            var destination: String = Gson().toJson(destinationAddress)
            map.put("destinationAddress", destination)
        }

        paymentMethod?.let {
            map.put("paymentMethod", it)
        }

        paymentLastThreeNumbers?.let {
            map.put("paymentLastThreeNumbers", it)
        }

        cardBrand?.let {
            map.put("cardBrand", it)
        }

        payPalEmail?.let {
            map.put("payPalEmail", it)
        }

        subscriberName?.let {
            map.put("subscriberName", it)
        }

        map.put("comingFromScreen", "comingFromScreen")

        var pickupAddressJson: String = Gson().toJson(pickupAddress)
        map.put("pickupAddress", pickupAddressJson)

        navigateToWithIntentExtras(TrackingActivity::class.java, map)

    }

    override fun onResume() {
        super.onResume()

        // Both actions go to the same receiver, which tells them apart by the intent action.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            paycometPaymentResponseBroadcastReceiver,
            IntentFilter("es.torsator.pidetaxi.paycometPayment")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            paycometPaymentResponseBroadcastReceiver,
            IntentFilter("es.torsator.pidetaxi.paycometPaymentFailed")
        )
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paycometPaymentResponseBroadcastReceiver)
    }

    // Success shows a non-cancelable dialog whose confirmation marks the trip paid and routes by
    // booking type; failure resets the pay button, clears the stored trip and returns to main.
    // Both hide the loading indicator on confirmation.
    inner class PaycometPaymentResponseBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("PaycometPayment", ">> intent?.action - ${intent?.action}")
            if (intent?.action == "es.torsator.pidetaxi.paycometPayment") {
                Log.d("SecurePaymentActivity", ">> NavigateToPayActivity")
                DialogUtils.showDialogWithActionNotCancelable(this@PayBeforeTrackingActivity, getString(R.string.error_adding_paycomet_payment_success), object : ConfirmationDialogListener {
                    override fun onClick() {
                        hideLoading()

                        isPaid = true

                        payBtnBefore.setText(R.string.btn_pay_continue)
                        applyVoucherLayoutBefore.gone()

                        when(bookingType){
                            TripRequestType.NOW.value -> navigateToTrackingActivity()
                            TripRequestType.SCHEDULED.value -> goToMain()
                        }
                    }
                })
            } else if (intent?.action == "es.torsator.pidetaxi.paycometPaymentFailed") {
                DialogUtils.showDialogWithActionNotCancelable(this@PayBeforeTrackingActivity, getString(R.string.error_adding_paycomet_payment_failed), object : ConfirmationDialogListener {
                    override fun onClick() {
                        hideLoading()

                        isPaid = false

                        payBtnBefore.setText(R.string.btn_pay)

                        tripId?.let {
                            LocalStorage.removePaidTrip(it)
                        }

                        goToMain()
                    }
                })
            }
        }
    }
}
