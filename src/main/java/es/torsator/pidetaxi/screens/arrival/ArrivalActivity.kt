/*
 * Shows the end-of-trip summary with the fare and the payment method, then sends the user either
 * to rating or to requesting an invoice. Trip values come first from intent extras, when the
 * caller marks its origin with "comingFromScreen", and then from the asynchronous trip-details
 * call, whose result overwrites them. updateView runs once in onCreate with whatever is known and
 * again in onGettingTripDetailsSuccess. Invoice creation goes through a second presenter: the
 * result of the tax-profile picker triggers it, and its success dialog leads to rating.
 */
package es.torsator.pidetaxi.screens.arrival

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BaseApp
import es.torsator.pidetaxi.entities.Company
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
import es.torsator.pidetaxi.screens.taxprofile.listing.TaxProfileListActivity
import es.torsator.pidetaxi.screens.trips.details.TripDetailsContract
import es.torsator.pidetaxi.screens.trips.details.TripDetailsPresenter
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils

import kotlinx.android.synthetic.main.activity_arrival.*

import java.util.HashMap

/**
 * Acts as the view for two presenters: the trip-details one that BaseActivity manages, and an
 * invoice presenter that this class attaches itself.
 */
class ArrivalActivity : BaseActivity<TripDetailsContract.View, TripDetailsPresenter>(), TripDetailsContract.View, CreateInvoiceContract.View {
    private val TAG = "ArrivalActivity"

    override var mPresenter: TripDetailsPresenter = TripDetailsPresenter()
    override var toolbarType: ToolbarType = ToolbarType.NONE

    /**
     * Assigned in onCreate, so it is ready before onActivityResult can call createInvoice.
     */
    private lateinit var createInvoicePresenter: CreateInvoicePresenter

    private var tripId: String? = null
    private var finalPrice: String? = null
    private var currencySymbol: String? = null
    private var currencyIso: String? = null
    private var driverName: String? = null
    private var paymentMethod: String? = null
    private var paymentId: String? = null
    private var paymentLastThreeNumbers: String? = null
    private var cardBrand: String? = null
    private var payPalEmail: String? = null
    private var subscriberName: String? = null
    private var subscriberId: String? = null
    private var subscriberUserId: String? = null
    private var subscriberEmail: String? = null
    /**
     * Read from BaseApp.localeManager on every updateView; null counts as allowed because only an
     * explicit false hides the checkbox.
     */
    private var canIssueInvoicing: Boolean? = null
    private var companyString: String? = null
    private var company: Company? = null
    /**
     * Set only when the intent carries a company JSON, so on the tripId-only path it stays null
     * and the invoice checkbox can show.
     */
    private var sendTaxProfileDataToDispatcher: Boolean? = null

    override fun getContentLayout(): Int {
        return R.layout.activity_arrival
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A "comingFromScreen" extra means the caller passed the full trip data; otherwise only
        // tripId is read and everything else waits for the presenter's callback.
        if (intent.hasExtra("comingFromScreen")) {
            Log.d(TAG, ">COMING_FROM_SCREEN")
            getDataFromIntent()
        } else {
            tripId = intent?.getStringExtra("tripId")
            tripId?.let { mPresenter.getTripDetails(it) }
        }

        // Must run before any invoice request can arrive through onActivityResult.
        initCreateInvoicePresenter()

        // This first render may show empty price and payment fields until
        // onGettingTripDetailsSuccess renders again.
        updateView()

        continueBtn.setOnClickListener {
            // The checkbox state picks the route: checked opens the tax-profile list for an
            // invoice, unchecked goes straight to rating.
            if (requestCb.isChecked) {
                navigateToRequestInvoice()
            } else {
                navigateToRatingScreen()
            }
        }

        tvThankYou.text = String.format(getString(R.string.thanks_for_using), getString(R.string.app_name))
    }

    private fun initCreateInvoicePresenter() {
        createInvoicePresenter = CreateInvoicePresenter()
        createInvoicePresenter.attachView(this)
    }

    private fun getDataFromIntent() {
        tripId = intent?.getStringExtra("tripId")
        // The detail request starts before the other extras are read, and its result later
        // overwrites price, currency, driver and payment method.
        tripId?.let { mPresenter.getTripDetails(it) }
        finalPrice = intent?.getStringExtra("finalPrice")
        paymentLastThreeNumbers = intent?.getStringExtra("paymentLastThreeNumbers")
        cardBrand = intent?.getStringExtra("cardBrand")
        payPalEmail = intent?.getStringExtra("payPalEmail")
        subscriberName = intent?.getStringExtra("subscriberName")
        driverName = intent?.getStringExtra("driverName")
        currencySymbol = intent?.getStringExtra("currencySymbol")
        paymentMethod = intent?.getStringExtra("paymentMethod")
        subscriberId = intent?.getStringExtra("subscriberId")
        subscriberUserId = intent?.getStringExtra("subscriberUserId")
        subscriberEmail = intent?.getStringExtra("subscriberEmail")
        currencyIso = intent?.getStringExtra("currencyIso")
        companyString = intent?.getStringExtra("company")

        // Gson returns null for a null string, so a missing "company" extra leaves company and
        // sendTaxProfileDataToDispatcher null.
        company = Gson().fromJson(companyString, Company::class.java)
        sendTaxProfileDataToDispatcher = company?.sendTaxProfileDataToDispatcher
    }

    private fun getDataFromBundle() {
        tripId = bundle?.getString("tripId")
        tripId?.let { mPresenter.getTripDetails(it) }
    }

    private fun updateView() {
        canIssueInvoicing = BaseApp.localeManager.canIssueInvoicing

        // The checkbox is hidden when the locale disallows invoicing or the company sends tax data
        // to the dispatcher; the subscriber branch below hides it as well.
        if (canIssueInvoicing == false || sendTaxProfileDataToDispatcher == true)
            requestCb.visibility = View.GONE
        else
            requestCb.visibility = View.VISIBLE

        costTv.text = finalPrice
        currencySymbolTv.text = currencySymbol

        // Payment method strings are compared with the PaymentType codes; an unknown or null
        // method leaves the payment views as they were.
        if (paymentMethod == PaymentType.CASH.type) {

            paymentMethodDataTv.gone()
            paymentTypeTv.text = getString(R.string.cash)
            paymentTypeIv.setImageResource(R.drawable.ic_cash_taxiclick)

        } else if (paymentMethod == PaymentType.CREDIT_IN_TAXI.type) {

            paymentMethodDataTv.gone()
            paymentTypeTv.text = getString(R.string.payment_method_credit_in_taxi)
            paymentTypeIv.setImageResource(R.drawable.ic_credit_in_taxi_taxiclick)

        } else if (paymentMethod == PaymentType.PAY_PAL.type) {

            paymentMethodDataTv.visible()
            paymentTypeTv.text = getString(R.string.payment_method_pay_pal)
            paymentMethodDataTv.text = payPalEmail
            paymentTypeIv.setImageResource(R.drawable.ic_pay_pal)

        } else if (paymentMethod == PaymentType.SUBSCRIBER.type) {

            requestCb.gone()
            paymentMethodDataTv.visible()
            paymentEmailTv.visible()
            paymentEmailTv.text = subscriberEmail
            paymentTypeTv.text = subscriberName
            paymentMethodDataTv.text = String.format(getString(R.string.format_subscriber_id_user_id), subscriberId, subscriberUserId)
            paymentTypeIv.setImageResource(R.drawable.ic_subscriber_taxiclick)

        } else if (paymentMethod == PaymentType.CREDIT_CARD.type) {

            paymentMethodDataTv.visible()
            // Card data from the intent wins; stored user cards are searched only when brand or
            // digits are missing and the trip reports a paymentId.
            if (!paymentLastThreeNumbers.isNullOrEmpty() && !cardBrand.isNullOrEmpty()) {
                paymentMethodDataTv.text = String.format(getString(R.string.format_cc), paymentLastThreeNumbers)
                // Spaces are stripped before the brand is shown and mapped to an icon, so
                // "American Express" becomes "AmericanExpress".
                cardBrand!!.replace(" ", "").let {
                    paymentTypeTv.text = it
                    paymentTypeIv.setImageResource(PaymentUtils.getCardBrandResId(it))
                }

            } else if (paymentId != null) {

                // A card is shown only when its id equals paymentId; with no match, the type text
                // and icon keep their earlier values.
                LocalStorage.getUser()?.creditCardsInfo?.forEach {
                    if (it.id == paymentId) {
                        paymentMethodDataTv.text = String.format(getString(R.string.format_cc), it.data?.cardNumberLastThreeDigits)
                        it.data?.cardBrand
                                ?.replace(" ", "")?.replace(" ", "")
                                ?.let {
                                    paymentTypeTv.text = it
                                    paymentTypeIv.setImageResource(PaymentUtils.getCardBrandResId(it))

                                }

                    }
                }
            }

        }

    }

    /**
     * Get the bundle with all the information to send to the rating view.
     */
    private fun navigateToRatingScreen() {
        // The rating screen receives only the trip id and the driver name.
        val bundle = Bundle()
        bundle.putString("tripId", tripId)
        bundle.putString("driverName", driverName)

        // This activity finishes, so returning from rating does not come back to the summary.
        navigateToWithFinish(RatingActivity::class.java, bundle)
    }

    private fun navigateToRequestInvoice() {
        val bundle = Bundle()
        // Tells the tax-profile list that it was opened to pick data for an invoice.
        bundle.putBoolean("actionRequestInvoice", true)

        // Request code 2: tax data selected, handled in onActivityResult
        navigateToWithResult(TaxProfileListActivity::class.java, bundle, Constant.RC_INVOICE)
    }

    override fun onCreatingInvoiceSuccess(serviceId: String?) {
        // The service id is put into the message, and confirming the dialog moves on to rating.
        DialogUtils.showDialogWithAction(this, String.format(getString(R.string.msg_invoice_created), serviceId), object : ConfirmationDialogListener {
            override fun onClick() {
                navigateToRatingScreen()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and other request codes are ignored, so the user stays here and can
        // press continue again.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constant.RC_INVOICE) {

                // Expects the result to hold a "taxData" JSON string that is parsed into TaxData.
                val taxData = Gson().fromJson(getDataResult(data!!)!!.getString("taxData"), TaxData::class.java)

                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                // The analytics event is logged before the invoice is requested, whether or not
                // creation later succeeds.
                AnalyticsUtils.addEventToAnalytics(firebaseAnalytics, FirebaseAnalyticsMethodValue.REQUEST_INVOICE_CLICKED.value, FirebaseAnalyticsEventKey.EVENT_REQUEST_INVOICE.key)

                // Uses the tripId from the intent or from the trip-details callback.
                createInvoicePresenter.createInvoice(tripId!!, taxData)
            }
        }
    }

    override fun onGettingTripDetailsSuccess(tripDetails: TripDetails) {
        tripId = tripDetails.id
        // The price is formatted with two decimals in the default locale, so 12.5 becomes "12.50",
        // or "12,50" under a Spanish locale.
        finalPrice = tripDetails.finalPrice?.let { String.format("%.2f", it) }
        currencySymbol = tripDetails.currency
        currencyIso = tripDetails.currencyIso
        driverName = tripDetails.taxiDriverName
        paymentMethod = tripDetails.paymentMethod

        paymentId = tripDetails.paymentId

        // Subscriber ids come from the trip. PayPal email and card brand/digits can only come from
        // the current intent, because TripDetails is not read for them here.
        if (paymentMethod == PaymentType.SUBSCRIBER.type) {
            subscriberId = tripDetails.subscriberId
            subscriberUserId = tripDetails.subscriberUserId
        } else {
            if (paymentMethod == PaymentType.PAY_PAL.type) {
                payPalEmail = intent?.getStringExtra("payPalEmail")
            } else if (paymentMethod == PaymentType.CREDIT_IN_TAXI.type) {
            } else if (paymentMethod == PaymentType.CREDIT_CARD.type) {
                paymentLastThreeNumbers = intent?.getStringExtra("paymentLastThreeNumbers")
                cardBrand = intent?.getStringExtra("cardBrand")
            }
        }

        // Renders again with the server values, replacing whatever the first render showed.
        updateView()
    }

    /**
     * Reloads the trip from a new intent, or restarts this screen when the intent is for a different trip.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getStringExtra calls, including those in
        // onGettingTripDetailsSuccess, read the new extras.
        setIntent(intent)

        // For example, when trip "A" is showing and the intent carries "B", a fresh
        // ArrivalActivity is started with only tripId and this one finishes. An intent without
        // tripId changes nothing.
        if (intent?.getStringExtra("tripId") != tripId) {
            val map = HashMap<String, String>()
            intent?.getStringExtra("tripId")?.let {
                map["tripId"] = it
                navigateToWithIntentExtras(ArrivalActivity::class.java, map)
                this.hideKeyboard()
                finish()
            }
        } else {
            // Same trip: the data is reloaded from the new intent's extras and from the presenter.
            tripId = intent?.getStringExtra("tripId")
            tripId?.let { mPresenter.getTripDetails(it) }
            getDataFromIntent()
        }
    }

    /**
     * Back is consumed without calling super, so the screen can only be left through the continue
     * button or the invoice dialog.
     */
    override fun onBackPressed() {
    }

}
