/*
 * Shows a bottom sheet where the user picks cash, credit in taxi, a saved credit card, a PayPal
 * account or a subscriber account, reports the pick to the host and closes. newInstance packs the
 * supported methods, the current selection and the subscriber data as strings into the arguments
 * Bundle, and the presenter parses them back out. onCreate reads the company id and filters the
 * subscriber accounts, while every onResume rebuilds the click listeners, the selection marks, the
 * three lists and the row visibility. Picks reach the host only when its context implements
 * OnPaymentMethodSelection, which is set in onAttach and cleared in onDetach.
 */
package es.torsator.pidetaxi.screens.paymentmethods

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.PaymentMethod
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.screens.paymentmethods.adapters.CreditCardPaymentMethodsAdapter
import es.torsator.pidetaxi.screens.paymentmethods.adapters.PayPalPaymentMethodsAdapter
import es.torsator.pidetaxi.screens.paymentmethods.adapters.SubscriberAccountsPaymentMethodsAdapter
import es.torsator.pidetaxi.screens.paymentmethods.presenter.PaymentMethodPresenter
import es.torsator.pidetaxi.screens.payments.app_payment_methods.listing.AppPaymentMethodsActivity
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.extensions.navigateTo
import es.torsator.pidetaxi.utils.extensions.visible

import kotlinx.android.synthetic.main.bottom_sheet_payment_method.*

class PaymentMethodBottomSheet : BottomSheetDialogFragment() {
    // Set in onAttach only when the context implements the interface; while it is null, a pick
    // still dismisses the sheet but nobody is told.
    private var onPaymentMethodSelection: OnPaymentMethodSelection? = null
    private val presenter = PaymentMethodPresenter()
    // Starts as an empty list, so when the bundle holds no supported methods, initPaymentMethods
    // makes no optional row visible.
    private var paymentMethods: List<PaymentMethod>? = mutableListOf()
    private var userCreditCardList: List<CreditCardInfo>? = null
    private var userPayPalAccounts: List<PayPalInfo>? = null
    // Starts empty so the non-null assertion in initSubscriberAccountsAdapter holds when no
    // company id was given; it is replaced only when a company id is present.
    private var userSubscriberAccounts: List<SubscriberDataAccount>? = mutableListOf()
    private lateinit var payPalPaymentMethodsAdapter: PayPalPaymentMethodsAdapter
    private lateinit var creditCardPaymentMethodsAdapter: CreditCardPaymentMethodsAdapter
    private lateinit var subscriberAccountsPaymentMethodsAdapter: SubscriberAccountsPaymentMethodsAdapter
    // The current choices read from the arguments; each is handed to its adapter so that list can
    // mark the matching item.
    private var selectedCreditCard: CreditCardInfo? = null
    private var selectedPayPal: PayPalInfo? = null
    private var selectedSubscriberAccount: SubscriberDataAccount? = null
    private var companyId: String? = null

    // Reports a card pick as CREDIT_CARD with the card as the second argument, then closes the
    // sheet; actionType is ignored.
    private val onSelectCCActionListener: OnActionListener<CreditCardInfo> =
        object: OnActionListener<CreditCardInfo> {
            override fun onAction(data: CreditCardInfo, actionType: String) {
                onPaymentMethodSelection?.onPaymentMethodSelected(PaymentType.CREDIT_CARD, data)
                dismiss()
            }
        }

    private val onSelectPayPalActionListener: OnActionListener<PayPalInfo> =
        object: OnActionListener<PayPalInfo> {
            override fun onAction(data: PayPalInfo, actionType: String) {
                // The PayPal account goes in the third argument position, with null in the card
                // slot.
                onPaymentMethodSelection?.onPaymentMethodSelected(PaymentType.PAY_PAL, null, data)
                dismiss()
            }
        }

    private val onSelectSubscriberActionListener: OnActionListener<SubscriberDataAccount> =
        object: OnActionListener<SubscriberDataAccount> {
            override fun onAction(data: SubscriberDataAccount, actionType: String) {
                // The subscriber account goes in the fourth position, with nulls in the card and
                // PayPal slots.
                onPaymentMethodSelection?.onPaymentMethodSelected(
                    PaymentType.SUBSCRIBER,
                    null,
                    null,
                    data
                )
                dismiss()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomSheet)
        companyId = arguments?.getString(ARG_COMPANY_ID)
        // Must run after companyId is read, because the filtering is skipped when companyId is
        // null.
        getSubscriberData()
    }

    // Hides the add-payment-method link when the presenter's filter leaves no method in the stored
    // app settings; if the settings or their list are null, the link keeps its current state. It
    // touches a view, so it needs the view to exist.
    fun getAppSettings(){
        LocalStorage.getAppSettingsFromStorage()?.paymentMethods?.let {
            if (presenter.filterPaymentMethods(it).isEmpty())
                addPaymentMethodTv.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Everything is rebuilt on each resume, so subscriber accounts changed through
        // updateSubscriberData show up the next time the sheet resumes.
        init()
        getAppSettings()
    }

    private fun getSubscriberData(){
        // When companyId is null, the parsed list is discarded and userSubscriberAccounts keeps
        // its earlier value.
        val subscriberInfoList = presenter.getSubscriberInfoListFromBundle(arguments)
        companyId?.let {
            userSubscriberAccounts = presenter.getUserActivatedSubscriberAccounts(subscriberInfoList, it)
        }
    }

    // dynamic update when company id change
    fun updateSubscriberData(
        companyId: String?,
        subscriberInfoList: List<SubscriberDataAccount>
    ){
        // The id is stored even when it is null, but the account list is only replaced for a
        // non-null id; the visible list changes at the next init, not here.
        this.companyId = companyId
        companyId?.let {
            userSubscriberAccounts = presenter.getUserActivatedSubscriberAccounts(subscriberInfoList, it)
        }
    }

    private fun init(){
        // initSelectedPaymentType must run before the adapters are built, since they receive the
        // selected card, PayPal and subscriber values.
        initListeners()
        initSelectedPaymentType()
        initCreditCardsAdapter()
        initPayPalAccountsAdapter()
        initSubscriberAccountsAdapter()
        initPaymentMethods()
        handleCashPaymentSelection()
        handleCreditInTaxiPaymentSelection()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_payment_method, container, false)
    }

    private fun initListeners(){
        addPaymentMethodTv.setOnClickListener {
            // Opens the screen for managing payment methods and closes this sheet rather than
            // leaving it behind that screen.
            navigateTo(AppPaymentMethodsActivity::class.java)
            dismiss()
        }
    }

    private fun initPaymentMethods() {
        // A non-null bundle value replaces the list; otherwise the previous list stays in use.
        presenter.getSupportedPaymentMethodsFromBundle(arguments)?.let {
            paymentMethods = it
        }

        if (paymentMethods != null) {
            // Each supported method only shows its row; nothing here hides a row, so one shown on
            // an earlier resume stays visible.
            if (presenter.isCashSupported(paymentMethods!!)) paymentCashTv.visible()

            if (presenter.isCreditInTaxiSupported(paymentMethods!!)) paymentCreditInTaxiTv.visible()

            if (presenter.isCreditCardSupported(paymentMethods!!)){
                creditCardPaymentMethodsRv.visible()
            }

            if (presenter.isPayPalSupported(paymentMethods!!)) {
                payPalPaymentMethodsRv.visible()
            }

            if (presenter.isSubscriberSupported(paymentMethods!!)) {
                subscriberPaymentMethodsRv.visible()
            }
        }
    }

    private fun initSelectedPaymentType(){
        val selectedPaymentType = presenter.getSelectedPaymentMethodFromBundle(arguments)
        selectedCreditCard = presenter.getSelectedCreditCard(arguments)
        selectedPayPal = presenter.getSelectedPayPal(arguments)
        selectedSubscriberAccount = presenter.getSelectedSubscriber(arguments)

        // Only cash and credit in taxi get a check icon here, compared by their type string; card,
        // PayPal and subscriber picks are marked inside their adapters.
        when(selectedPaymentType){
            PaymentType.CASH.type -> selectedCashIconIv.visible()
            PaymentType.CREDIT_IN_TAXI.type -> selectedCreditInTaxiIconIv.visible()
        }
    }

    private fun initCreditCardsAdapter(){
        // The non-null assertion relies on the presenter returning a list, possibly an empty one.
        userCreditCardList = presenter.getUserCreditCardList()
        creditCardPaymentMethodsAdapter = CreditCardPaymentMethodsAdapter(
            userCreditCardList = userCreditCardList!!,
            onActionListener = onSelectCCActionListener,
            selectedCreditCard = selectedCreditCard
        )
        creditCardPaymentMethodsRv.layoutManager = LinearLayoutManager(creditCardPaymentMethodsRv.context)
        creditCardPaymentMethodsRv.adapter = creditCardPaymentMethodsAdapter
    }

    private fun initPayPalAccountsAdapter(){
        userPayPalAccounts = presenter.getUserPayPalAccounts()
        payPalPaymentMethodsAdapter = PayPalPaymentMethodsAdapter(
            userPayPalAccounts!!,
            onSelectPayPalActionListener,
            selectedPayPal
        )
        payPalPaymentMethodsRv.layoutManager = LinearLayoutManager(payPalPaymentMethodsRv.context)
        payPalPaymentMethodsRv.adapter = payPalPaymentMethodsAdapter
    }

    private fun initSubscriberAccountsAdapter(){
        // Uses whichever accounts onCreate or updateSubscriberData last stored, so it cannot be
        // rebuilt before onCreate.
        subscriberAccountsPaymentMethodsAdapter = SubscriberAccountsPaymentMethodsAdapter(
            userSubscriberAccounts!!,
            onSelectSubscriberActionListener,
            selectedSubscriberAccount
        )
        subscriberPaymentMethodsRv.layoutManager = LinearLayoutManager(subscriberPaymentMethodsRv.context)
        subscriberPaymentMethodsRv.adapter = subscriberAccountsPaymentMethodsAdapter
    }

    private fun handleCashPaymentSelection(){
        paymentCashTv.setOnClickListener {
            onPaymentMethodSelection?.onPaymentMethodSelected(PaymentType.CASH)
            dismiss()
        }
    }

    private fun handleCreditInTaxiPaymentSelection(){
        paymentCreditInTaxiTv.setOnClickListener {
            onPaymentMethodSelection?.onPaymentMethodSelected(PaymentType.CREDIT_IN_TAXI)
            dismiss()
        }
    }

    companion object {
        const val ARG_SUPPORTED_PAYMENT_METHODS = "paymentMethods"
        const val ARG_SELECTED_PAYMENT_METHOD = "selectedPaymentMethod"
        const val ARG_SELECTED_CREDIT_CARD = "selectedCreditCard"
        const val ARG_SELECTED_PAY_PAL = "selectedPayPal"
        const val ARG_SELECTED_SUBSCRIBER = "selectedSubscriber"
        const val ARG_SUBSCRIBER_INFO_LIST = "subscriberInfoList"
        const val ARG_COMPANY_ID = "companyId"

        /**
         * Every value travels as a string; a null parameter is still put into the Bundle, as a
         * null entry under its key.
         */
        fun newInstance(
            supportedPaymentMethodsString: String,
            selectedPaymentMethod: String? = null,
            selectedCreditCardString: String? = null,
            selectedPayPalString: String? = null,
            selectedSubscriberString: String? = null,
            subscriberInfoListString: String? = null,
            companyId: String? = null,
        ): PaymentMethodBottomSheet {
            return PaymentMethodBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_SUPPORTED_PAYMENT_METHODS, supportedPaymentMethodsString)
                    putString(ARG_SELECTED_PAYMENT_METHOD, selectedPaymentMethod)
                    putString(ARG_SELECTED_CREDIT_CARD, selectedCreditCardString)
                    putString(ARG_SELECTED_PAY_PAL, selectedPayPalString)
                    putString(ARG_SELECTED_SUBSCRIBER, selectedSubscriberString)
                    putString(ARG_SUBSCRIBER_INFO_LIST, subscriberInfoListString)
                    putString(ARG_COMPANY_ID, companyId)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface gets no callbacks, and the sheet still
        // works.
        if (context is OnPaymentMethodSelection) onPaymentMethodSelection = context
    }

    override fun onDetach() {
        super.onDetach()
        onPaymentMethodSelection = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including the dismiss() that follows a pick, so the host gets
        // the selection callback first and then this one.
        onPaymentMethodSelection?.onPaymentBottomSheetDismissed()
    }
}
