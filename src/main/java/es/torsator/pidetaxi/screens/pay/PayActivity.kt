/*
 * Runs the screen where a rider pays for a trip. It loads the trip through TripDetailsPresenter,
 * fills the price, discount and payment-method views, and sends payment, voucher and invoice
 * requests through PayPresenter and CreateInvoicePresenter, whose callbacks land back in this
 * activity. A payment is confirmed either by a challenge page opened for result or by a local
 * broadcast handled by PaycometPaymentResponseBroadcastReceiver; failure leads back to the main
 * screen. The fields tripId, isPaid, securePayment, taxData and taxProfileDataReceived carry state
 * between these callbacks, and once isPaid is true the pay button leads to invoicing or rating
 * instead of charging again.
 */
package es.torsator.pidetaxi.screens.pay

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
import es.torsator.pidetaxi.base.BaseApp
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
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
import es.torsator.pidetaxi.modules.createinvoice.CreateInvoiceContract
import es.torsator.pidetaxi.modules.createinvoice.CreateInvoicePresenter
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils
import es.torsator.pidetaxi.screens.rating.RatingActivity
import es.torsator.pidetaxi.screens.securepayment.SecurePaymentActivity
import es.torsator.pidetaxi.screens.taxprofile.listing.TaxProfileListActivity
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

import kotlinx.android.synthetic.main.activity_pay.*

/**
 * Activity to pay
 */
class PayActivity : BaseActivity<PayContract.View, PayPresenter>(), PayContract.View,
        CreateInvoiceContract.View, TripDetailsContract.View {

    // Log tag used by the broadcast receiver; the voucher logs below use the literal "TAG"
    // instead.
    private val TAG = "PayActivity"
    private var tripId: String? = null
    // Set only from trip details; updateView uses it to find the stored card or PayPal entry when
    // the intent lacks those details.
    private var paymentId: String? = null
    private var paymentLastThreeNumbers: String? = null
    private var cardBrand: String? = null
    private var payPalEmail: String? = null
    // Starts empty, but getDataFromIntent or the trip details can replace it with null, and then
    // updateView's paymentMethod!! throws.
    private var paymentMethod: String? = ""
    private var driverName: String? = null
    private var finalPrice: String? = null
    private var originalPrice: String? = null
    private var discountType: String? = null
    private var discountValue: String? = null
    // Becomes true only after a confirmed secure-payment result or a success broadcast; from then
    // on pay() navigates onward instead of charging.
    private var isPaid: Boolean = false
    // Re-read from LocaleManager in initView and updateView; for the invoice checkbox, null counts
    // the same as true.
    private var canIssueInvoicing: Boolean? = null
    private var currencySymbol: String? = null
    private var currencyIso: String? = null
    private var subscriberName: String? = null
    private var company: Company? = null
    private var companyString: String? = null
    private var subscriberId: String? = null
    private var subscriberUserId: String? = null
    // Filled only from the RC_PORTUGAL_INVOICE result, together with taxProfileDataReceived; pay()
    // waits for both when sendTaxProfileDataToDispatcher is true.
    private var taxData: TaxData? = null
    private var taxProfileDataReceived: Boolean? = false
    // Comes from the company extra or from the trip's company; when true, tax data is required
    // before paying and the invoice checkbox is hidden.
    private var sendTaxProfileDataToDispatcher: Boolean? = null
    private lateinit var createInvoicePresenter: CreateInvoicePresenter

    // A single receiver instance, registered under two actions in onResume and removed in onPause.
    private var paycometPaymentResponseBroadcastReceiver: PaycometPaymentResponseBroadcastReceiver =
            PaycometPaymentResponseBroadcastReceiver()
    // onPaySuccess sets this to false when no challenge URL is returned, so a later
    // RC_SECURE_PAYMENT result is ignored and only the broadcast finishes the payment.
    private var securePayment: Boolean = true
    var tripDetailsPresenter = TripDetailsPresenter()

    override var mPresenter: PayPresenter = PayPresenter()

    /**
     * Lifecycle
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view must be attached before any getTripDetails call so that the success callback
        // can reach this activity.
        tripDetailsPresenter.attachView(this)

        if (intent?.getStringExtra("tripId") != null) {
            tripId = intent?.getStringExtra("tripId")
            tripDetailsPresenter.getTripDetails(tripId!!)
        }

        // When both this extra and a tripId extra are present, getDataFromIntent requests the trip
        // details a second time.
        if (intent.hasExtra("comingFromScreen")) {
            getDataFromIntent()
            updateView()
        }

        // Must exist before an RC_INVOICE result reaches onActivityResult, which calls
        // createInvoice on it.
        initCreateInvoicePresenter()

        // Runs after updateView, so voucherLayout is hidden again here until the trip-details
        // callback decides its visibility.
        initView()
    }

    /**
     * General
     */

    private fun getDataFromIntent() {
        // Every field is overwritten, with null wherever the extra is absent.
        tripId = intent?.getStringExtra("tripId")
        finalPrice = intent?.getStringExtra("finalPrice")
        originalPrice = intent?.getStringExtra("originalPrice")
        discountType = intent?.getStringExtra("discountType")
        discountValue = intent?.getStringExtra("discountValue")
        paymentLastThreeNumbers = intent?.getStringExtra("paymentLastThreeNumbers")
        cardBrand = intent?.getStringExtra("cardBrand")
        payPalEmail = intent?.getStringExtra("payPalEmail")
        subscriberName = intent?.getStringExtra("subscriberName")
        driverName = intent?.getStringExtra("driverName")
        currencySymbol = intent?.getStringExtra("currencySymbol")
        companyString = intent?.getStringExtra("company")
        // A null company string gives a null company, which leaves sendTaxProfileDataToDispatcher
        // below null.
        company = Gson().fromJson(companyString, Company::class.java)
        paymentMethod = intent?.getStringExtra("paymentMethod")
        subscriberId =
                intent?.getStringExtra("subscriberId")
        subscriberUserId =
                intent?.getStringExtra("subscriberUserId")
        currencyIso = intent?.getStringExtra("currencyIso")
        sendTaxProfileDataToDispatcher = company?.sendTaxProfileDataToDispatcher

        // Server values from onGettingTripDetailsSuccess later replace most of the extras read
        // above.
        if (tripId != null) {
            tripDetailsPresenter.getTripDetails(tripId!!)
        }
    }

    /**
     * Private
     */

    // Data

    private fun getDataFromBundle() {
        // Reads tripId from the activity's bundle and attaches the presenter again before fetching
        // the details.
        tripId = bundle?.getString("tripId")
        if (tripId != null) {
            tripDetailsPresenter.attachView(this)
            tripDetailsPresenter.getTripDetails(tripId!!)
        }
    }

    // Initialization

    private fun initCreateInvoicePresenter() {
        // The callback for this presenter is onCreatingInvoiceSuccess.
        createInvoicePresenter = CreateInvoicePresenter()
        createInvoicePresenter.attachView(this)
    }

    private fun initView() {
        // Inserts the app name into the thank-you text.
        tvThankYou.text =
                String.format(getString(R.string.thanks_for_using), getString(R.string.app_name))
        voucherLayout.gone()
        requestCb.gone()
        applyVoucherBtn.disable()
        // The apply button stays enabled only while the code field has text; applyVoucher checks
        // for emptiness again.
        voucherCodeEt.addTextChangedListener(
                object : CustomTextWatcher() {
                    override fun onTextChanged(text: String) {
                        if (text.isNotEmpty()) {
                            applyVoucherBtn.enable()
                        } else {
                            applyVoucherBtn.disable()
                        }
                    }
                })
        // The analytics event is logged on every click, including clicks after payment that only
        // navigate.
        payBtn.setOnClickListener {
            AnalyticsUtils.addEventToAnalytics(
                    FirebaseAnalytics.getInstance(this), FirebaseAnalyticsMethodValue.PAY_CLICKED.value,
                    FirebaseAnalyticsEventKey.EVENT_PAYING.key)
            pay()
        }
        applyVoucherBtn.setOnClickListener {
            applyVoucher()
        }
        canIssueInvoicing = LocaleManager(this).canIssueInvoicing
        // The checkbox is shown when canIssueInvoicing is true or null and
        // sendTaxProfileDataToDispatcher is false or null; for example true/true hides it because
        // tax data is then collected before payment.
        if (canIssueInvoicing != false && sendTaxProfileDataToDispatcher != true) {
            requestCb.visibility = View.VISIBLE
        } else {
            requestCb.visibility = View.GONE
        }

        // tvPaycomet is shown only when the app_name string resource equals this literal; nothing
        // here hides it again.
        if(getString(R.string.app_name) == "TaxiClick"){
            tvPaycomet.visibility = View.VISIBLE
        }
    }

    // Payment

    private fun updateView() {
        // costTv shows originalPrice whenever it is set, else finalPrice. "0" appears only when
        // both prices are null.
        if (finalPrice != null) {
            costTv.text = finalPrice
        } else {
            costTv.text = "0"
        }
        if (originalPrice != null) {
            costTv.text = originalPrice
        }

        currencySymbolTv.text = currencySymbol

        voucherLayout.visible()
        applyVoucherLayout.gone()

        // Throws if paymentMethod is null.
        paymentTypeTv.setText(PaymentUtils.getPaymentTextResId(paymentMethod!!))
        if (paymentMethod == PaymentType.CREDIT_CARD.type) {
            paymentMethodDataTv.visible()

            // The stored-card lookup runs only when a last-digits or brand value is missing and
            // paymentId is known; every matching entry writes to the views because the loop does
            // not stop at the first match.
            if (paymentLastThreeNumbers.isNullOrEmpty() || cardBrand.isNullOrEmpty()) {
                if (paymentId != null) {
                    val user = LocalStorage.getUser()
                    if (user != null) {
                        val creditCardsInfoList = user.creditCardsInfo
                        if (creditCardsInfoList != null) {
                            for (creditCardInfo in creditCardsInfoList) {
                                if (creditCardInfo.id == paymentId) {
                                    paymentMethodDataTv.text =
                                            String.format(getString(R.string.format_cc), creditCardInfo.data?.cardNumberLastThreeDigits)

                                    if (creditCardInfo.data != null && creditCardInfo.data?.cardBrand != null) {
                                        // Spaces are removed before the icon lookup, e.g.
                                        // "American Express" becomes "AmericanExpress".
                                        val paymentCardBrand = creditCardInfo.data?.cardBrand?.replace(" ", "")
                                        if (paymentCardBrand != null) {
                                            paymentTypeTv.text = paymentCardBrand
                                            paymentTypeIv.setImageResource(PaymentUtils.getCardBrandResId(paymentCardBrand))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Both card values came from the extras, so they are shown directly.
                paymentMethodDataTv.text =
                        String.format(getString(R.string.format_cc), paymentLastThreeNumbers)
                if (cardBrand != null) {
                    val paymentCardBrand = cardBrand?.replace(" ", "")
                    if (paymentCardBrand != null) {
                        paymentTypeTv.text = paymentCardBrand
                        paymentTypeIv.setImageResource(PaymentUtils.getCardBrandResId(paymentCardBrand))
                    }
                }
            }
        } else if (paymentMethod == PaymentType.PAY_PAL.type) {
            paymentTypeTv.text = getString(R.string.payment_method_pay_pal)
            paymentMethodDataTv.visible()
            // Same lookup pattern for PayPal; the matched email is also stored in payPalEmail, so
            // later calls skip the lookup.
            if (payPalEmail.isNullOrEmpty()) {
                if (paymentId != null) {
                    val user = LocalStorage.getUser()
                    if (user != null) {
                        val payPalInfoList = user.payPalInfo
                        if (payPalInfoList != null) {
                            for (payPalInfo in payPalInfoList) {
                                if (payPalInfo.id == paymentId) {
                                    payPalEmail = payPalInfo.data?.payer?.payerInfo?.email
                                    paymentMethodDataTv.text = payPalEmail
                                }
                            }
                        }
                    }
                }
            } else {
                paymentMethodDataTv.text = payPalEmail
            }
            // The PayPal icon is set whether or not an email was found.
            paymentTypeIv.setImageResource(R.drawable.ic_pay_pal)
        }
        // Repeats the rule from initView because trip details may have changed
        // sendTaxProfileDataToDispatcher since then.
        canIssueInvoicing = LocaleManager(this).canIssueInvoicing
        if (canIssueInvoicing != false && sendTaxProfileDataToDispatcher != true) {
            requestCb.visibility = View.VISIBLE
        } else {
            requestCb.visibility = View.GONE
        }
    }

    private fun activatePromoOrVoucherIfFound() {
        // finalPrice is formatted with "%.2f" in the default locale and can contain a comma:
        // "12,50" becomes "12.50" and then 12.5; unparsable text gives null, which is later shown
        // as 0.0.
        val theFinalPrice: Double? = finalPrice?.replace(",", ".")?.toDoubleOrNull()
        if (discountType != null && discountValue != null) {
            // An unparsable discountValue leaves the discount views unchanged.
            val discountValueDouble: Double? = discountValue?.toDoubleOrNull()
            if (discountValueDouble != null) {
                updatePromoOrVoucherView(discountType!!, discountValueDouble, theFinalPrice)
            }
        }
    }

    private fun pay() {
        // The request starts empty; only the dispatcher tax branch sets country and taxId.
        val payTripInvoiceRequest = PayTripInvoiceRequest()

        if (isPaid) {
            // A checked box opens the tax profile list for RC_INVOICE; the invoice is created from
            // that result and onCreatingInvoiceSuccess then opens rating.
            if (requestCb.isChecked) {
                navigateToRequestInvoice()
                // Stores canIssueInvoicing read in initView or updateView; the !! throws if that
                // value is null.
                BaseApp.localeManager.canIssueInvoicing = canIssueInvoicing!!
            } else {
                navigateToRatingScreen()
            }
        } else {
            // Here tax data is mandatory before the charge.
            if(sendTaxProfileDataToDispatcher == true){
                // The dialog leads to the profile picker, whose RC_PORTUGAL_INVOICE result sets
                // the flag and calls pay() again, which then reaches the else branch.
                if(taxProfileDataReceived == false){
                    showDialogWithAction(getString(R.string.msg_invoice_mandatory), object : ConfirmationDialogListener {
                        override fun onClick() {
                            navigateToRequestPortugalInvoice()
                        }
                    })
                }else {
                    // If the returned profile carried no taxData, no request is sent.
                    if(taxData != null){
                        mPresenter.pay(tripId!!, payTripInvoiceRequest.apply {
                            country = taxData?.country
                            taxId = taxData?.taxId
                        })
                    }
                }
            }else {
                if (tripId != null) {
                    mPresenter.pay(tripId!!, payTripInvoiceRequest)
                }
            }
        }
    }

    private fun applyVoucher() {
        val voucherCode = voucherCodeEt.text.toString()
        // An empty code or a missing tripId sends nothing.
        if (voucherCode.isNotEmpty()) {
            if (tripId != null) {
                mPresenter.applyVoucher(tripId!!, ApplyVoucherRequest(voucherCode))
            }
        }
    }

    /**
     * Navigation
     */

    private fun navigateToRatingScreen() {
        // Rating receives tripId and driverName, taken from the extras or the trip details.
        navigateToWithFinish(RatingActivity::class.java, Bundle().apply {
            putString("tripId", tripId)
            putString("driverName", driverName)
        })
    }

    private fun navigateToRequestInvoice() {
        // The flag tells the profile list to act as an invoice-request picker; its result comes
        // back under RC_INVOICE.
        navigateToWithResult(TaxProfileListActivity::class.java, Bundle().apply {
            putBoolean("actionRequestInvoice", true)
        }, Constant.RC_INVOICE)
    }

    private fun navigateToRequestPortugalInvoice() {
        // A different flag and request code send this result to the RC_PORTUGAL_INVOICE branch.
        navigateToWithResult(TaxProfileListActivity::class.java, Bundle().apply {
            putBoolean("actionRequestPortugalInvoice", true)
        }, Constant.RC_PORTUGAL_INVOICE)
    }

    /**
     * Contracts
     */

    override fun onPaySuccess(payResponse: PayResponse) {
        if (tripId != null) {
            // The trip is removed through LocalStorage.removePaidTrip as soon as the server
            // accepts, before any challenge is finished.
            LocalStorage.removePaidTrip(tripId!!)
        }
        // With a challenge URL, the outcome arrives later as an RC_SECURE_PAYMENT result.
        if (payResponse.challengeUrl != null) {
            val bundle = Bundle()
            bundle.putString("securePaymentUrl", payResponse.challengeUrl)
            navigateToWithResult(
                    SecurePaymentActivity::class.java,
                    bundle,
                    Constant.RC_SECURE_PAYMENT
            )
        } else {
            // Without a challenge, loading stays on until the user taps the dialog opened by the
            // broadcast receiver.
            securePayment = false
            showLoading()
        }
    }

    override fun onPayFailure(businessError: BusinessError) {
        // Every failure shows the already-paid message, whatever businessError holds, and tapping
        // it leads to the main screen.
        showDialogWithAction(getString(R.string.error_trip_already_paid),
                object : ConfirmationDialogListener {
                    override fun onClick() {
                        if (tripId != null) {
                            LocalStorage.removePaidTrip(tripId!!)
                        }
                        goToMain()
                    }
                })
    }

    override fun onApplyVoucherSuccess(applyVoucherResponse: ApplyVoucherResponse) {
        // Shows the discount summary but leaves applyVoucherLayout as it is.
        voucherLayout.visible()
        Log.d("TAG", ">applyVoucherResponse.discountType -> ${applyVoucherResponse.discountType}")
        Log.d(
                "TAG",
                ">applyVoucherResponse.discountValue.toDouble() -> ${applyVoucherResponse.discountValue.toDouble()}"
        )
        Log.d("TAG", ">applyVoucherResponse.finalPrice -> ${applyVoucherResponse.finalPrice}")
        updatePromoOrVoucherView(
                applyVoucherResponse.discountType,
                applyVoucherResponse.discountValue.toDouble(),
                applyVoucherResponse.finalPrice
        )
        // Clearing the text triggers the watcher with empty text, which disables the apply button.
        voucherCodeEt.text.clear()
    }

    override fun onApplyVoucherFailed() {
    }

    private fun updatePromoOrVoucherView(
            discountType: String,
            discountValue: Double,
            toPay: Double?
    ) {
        // Only "percentage" gives "%"; any other type uses the currency symbol. Example:
        // ("percentage", 10.0, 9.0) shows "10.0" with "%" and "9.0" with the symbol.
        val discount = if (discountType == "percentage") {
            "%"
        } else {
            currencySymbol
        }
        discountTv.text = String.format(getString(R.string.format_price), discountValue.toString(), discount)
        // A null amount to pay is shown as 0.0.
        val toPayDouble = toPay ?: "0".toDouble()
        toPayTv.text = String.format(getString(R.string.format_price), toPayDouble.toString(), currencySymbol)
    }

    override fun onCreatingInvoiceSuccess(serviceId: String?) {
        // serviceId is inserted into the message; closing the dialog opens the rating screen.
        DialogUtils.showDialogWithAction(
                this,
                String.format(getString(R.string.msg_invoice_created), serviceId),
                object : ConfirmationDialogListener {
                    override fun onClick() {
                        navigateToRatingScreen()
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored, including a cancelled challenge page.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Constant.RC_INVOICE -> {
                    // Throws if the result has no data or getDataResult returns null; taxData may
                    // still be null when passed to createInvoice.
                    val taxDataJson = getDataResult(data!!)!!.getString("taxData")
                    val taxData =
                            if (taxDataJson != null) JSONUtils.fromJson<TaxData>(taxDataJson) else null
                    AnalyticsUtils.addEventToAnalytics(
                            FirebaseAnalytics.getInstance(this),
                            FirebaseAnalyticsMethodValue.REQUEST_INVOICE_CLICKED.value,
                            FirebaseAnalyticsEventKey.EVENT_REQUEST_INVOICE.key
                    )
                    createInvoicePresenter.createInvoice(tripId!!, taxData)
                }
                Constant.RC_SECURE_PAYMENT -> {
                    val securePaymentSuccess = getDataResult(data!!)!!.getBoolean(
                            "securePaymentSuccess"
                    )
                    // Both flags must be true; a false securePayment means the broadcast is
                    // handling this payment.
                    if (securePaymentSuccess && securePayment) {
                        this.isPaid = true
                        payBtn.setText(R.string.btn_pay_continue)
                        // The checkbox is hidden only when invoicing is explicitly false.
                        if (canIssueInvoicing == false) {
                            requestCb.gone()
                        }
                        applyVoucherLayout.gone()
                    } else if (!securePaymentSuccess && securePayment) {
                        this.isPaid = false
                        payBtn.setText(R.string.btn_pay)
                        requestCb.gone()
                        if (tripId != null) {
                            LocalStorage.removePaidTrip(tripId!!)
                        }
                        goToMain()
                    }
                }
                Constant.RC_PORTUGAL_INVOICE -> {
                    val taxDataJson = getDataResult(data!!)!!.getString("taxData")
                    taxData =
                            if (taxDataJson != null) JSONUtils.fromJson<TaxData>(taxDataJson) else null

                    // The flag is set even when taxData is null, and then pay() runs again.
                    taxProfileDataReceived = true
                    pay()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // For a different trip, this screen restarts with only the new tripId and closes itself.
        if (intent?.getStringExtra("tripId") != tripId) {
            val bundle = HashMap<String, String>()
            // If the new intent has no tripId, the elvis return leaves onNewIntent and the current
            // screen stays.
            bundle.put("tripId", intent?.getStringExtra("tripId") ?: return)
            navigateToWithIntentExtras(PayActivity::class.java, bundle)
            this.hideKeyboard()
            finish()
        } else {
            // The new intent must be set first because getDataFromIntent and
            // onGettingTripDetailsSuccess read its extras.
            setIntent(intent)
            tripId = intent?.getStringExtra("tripId")
            if (tripId != null) {
                tripDetailsPresenter.getTripDetails(tripId!!)
            }
            getDataFromIntent()
        }
    }

    // An inner class, so it can reach the activity's views and fields.
    inner class PaycometPaymentResponseBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "> PAYCOMET_PAYMENT RECEIVERC-" + intent?.action)
            // These actions match the two filters registered in onResume; any other action is
            // ignored.
            when (intent?.action) {
                "es.torsator.pidetaxi.paycometPayment" -> {
                    // The dialog cannot be cancelled, so the state change happens only when the
                    // user taps it.
                    DialogUtils.showDialogWithActionNotCancelable(
                            this@PayActivity,
                            getString(R.string.error_adding_paycomet_payment_success),
                            object : ConfirmationDialogListener {
                                override fun onClick() {
                                    hideLoading()
                                    // Mirrors the successful RC_SECURE_PAYMENT branch.
                                    isPaid = true
                                    payBtn.setText(R.string.btn_pay_continue)
                                    if (canIssueInvoicing == false) {
                                        requestCb.gone()
                                    }
                                    applyVoucherLayout.gone()
                                }
                            })
                }
                "es.torsator.pidetaxi.paycometPaymentFailed" -> {
                    DialogUtils.showDialogWithActionNotCancelable(
                            this@PayActivity,
                            getString(R.string.error_adding_paycomet_payment_failed),
                            object : ConfirmationDialogListener {
                                override fun onClick() {
                                    hideLoading()
                                    // Mirrors the failed RC_SECURE_PAYMENT branch.
                                    isPaid = false
                                    payBtn.setText(R.string.btn_pay)
                                    requestCb.gone()
                                    if (tripId != null) {
                                        LocalStorage.removePaidTrip(tripId!!)
                                    }
                                    goToMain()
                                }
                            })
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only between onResume and onPause; LocalBroadcastManager does
        // not deliver broadcasts sent while it is unregistered.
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
        // One call removes the receiver from both filters.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                paycometPaymentResponseBroadcastReceiver
        )
    }

    override fun onGettingTripDetailsSuccess(tripDetails: TripDetails) {
        tripId = tripDetails.id
        // "%.2f" uses the default locale, so 12.5 becomes "12.50" or "12,50";
        // activatePromoOrVoucherIfFound handles the comma.
        originalPrice = "%.2f".format(tripDetails.price)
        finalPrice = "%.2f".format(tripDetails.finalPrice)
        currencySymbol = tripDetails.currency
        currencyIso = tripDetails.currencyIso
        driverName = tripDetails.taxiDriverName
        paymentMethod = tripDetails.paymentMethod
        paymentId = tripDetails.paymentId
        sendTaxProfileDataToDispatcher = tripDetails.tripCompany?.sendTaxProfileDataToDispatcher
        // Card digits and brand still come from the extras; if they are empty, updateView looks
        // them up through paymentId.
        if (paymentMethod == PaymentType.CREDIT_CARD.type) {
            paymentLastThreeNumbers =
                    intent?.getStringExtra("paymentLastThreeNumbers")
            cardBrand = intent?.getStringExtra("cardBrand")
        } else if (paymentMethod == PaymentType.PAY_PAL.type) {
            payPalEmail = intent?.getStringExtra("payPalEmail")
        }
        // updateView shows voucherLayout first; the discount check below may hide it again.
        updateView()

        // A promo takes priority over a voucher, and only the first entry of each list is used.
        val listPromo: List<Resource> = tripDetails.resources.filter { it.resourceType == "promo" }
        val listVoucher: List<Resource> = tripDetails.resources.filter { it.resourceType == "voucher" }
        if (listPromo.isNotEmpty()) {
            updateVoucherViewBasedOnElementifExists(listPromo[0])
        } else if (listVoucher.isNotEmpty()) {
            updateVoucherViewBasedOnElementifExists(listVoucher[0])
        } else {
            // With no discount, the summary is hidden and the voucher entry row is shown.
            voucherLayout.gone()
            applyVoucherLayout.visible()
        }
    }

    private fun updateVoucherViewBasedOnElementifExists(tempResource: Resource) {
        // discountValue is stored as text and parsed again in activatePromoOrVoucherIfFound.
        discountType = tempResource.relationData.discountType
        discountValue = tempResource.relationData.discountValue.toString()
        voucherLayout.visible()
        applyVoucherLayout.gone()
        activatePromoOrVoucherIfFound()
    }

    // This screen shows no toolbar.
    override var toolbarType: ToolbarType = ToolbarType.NONE

    override fun getContentLayout(): Int {
        return R.layout.activity_pay
    }

}
