/*
 * Collects a new card's number, holder name, expiry date and CVV, and mirrors them on a sample
 * card preview as the user types. Pressing Continue validates the fields and asks the
 * init-adding-payment presenter to start a credit card flow. A local ccConfig broadcast then
 * carries an encrypted config, whose merchant code, terminal and password are passed with the
 * stored card fields to the main presenter's connectWithPTPV. On success, the screen either opens
 * a secure payment challenge and handles its result in onActivityResult, or shows a success dialog
 * that closes the screen. Broadcast receivers are active only between onResume and onPause.
 */
package es.torsator.pidetaxi.screens.payments.creditcard.add

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.CreditCardConfig
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.modules.init_adding_payment.InitAddingPaymentContract
import es.torsator.pidetaxi.modules.init_adding_payment.InitAddingPaymentPresenter
import es.torsator.pidetaxi.screens.payments.utils.EncryptionUtils
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.payments.utils.PaymentValidation
import es.torsator.pidetaxi.screens.securepayment.SecurePaymentActivity
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.extensions.getString
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.isValidCharacters
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils
import kotlinx.android.synthetic.main.activity_add_credit_card.*

/**
 * Screen to add a new credit card
 */
class AddCreditCardActivity : BaseActivity<AddCreditCardContract.View, AddCreditCardPresenter>(),
        AddCreditCardContract.View,
        InitAddingPaymentContract.View,
        View.OnClickListener {

    override var mPresenter = AddCreditCardPresenter()

    /** Toolbar **/
    override var toolbarType = ToolbarType.NORMAL
    override fun getContentLayout(): Int = R.layout.activity_add_credit_card

    /** Private Members **/
    private val initAddingPaymentPresenter = InitAddingPaymentPresenter()
    // One receiver serves two actions, ccConfig and addingCCFailed, because the filter built in
    // onResume adds both.
    private val ccConfigBroadcastReceiver = CCConfigBroadcastReceiver()
    private val paycometPaymentResponseBroadcastReceiver = PaycometPaymentResponseBroadcastReceiver()

    // These four fields are assigned only in isValidInput, so Continue must run before
    // connectWithPTPV reads them. Reading a lateinit field before it is assigned throws
    // UninitializedPropertyAccessException.
    private lateinit var cvv: String
    private lateinit var userName: String
    private lateinit var ccNumber: String
    private lateinit var expiryDate: String

    /**
     *  Broadcast Receiver for PayCometPaymentResponseReceived
     */
    inner class PaycometPaymentResponseBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("AddCreditCardActivity", ">> onReceive __${intent?.action}")
            // Only the paycometPayment action is handled. The dialog's button does nothing, so the
            // screen stays open after it is dismissed.
            if (intent?.action == "es.torsator.pidetaxi.paycometPayment") {
                DialogUtils.showDialogWithActionNotCancelable(this@AddCreditCardActivity,
                        getString(R.string.error_adding_paycomet_payment_success),
                        object : ConfirmationDialogListener {
                            override fun onClick() = Unit
                        })
            }
        }
    }

    /**
     *  Broadcast Receiver for config CC
     */
    inner class CCConfigBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "es.torsator.pidetaxi.ccConfig") {
                // The !!, the decryption and the Gson parse all run before the try block. Only an
                // exception thrown by connectWithPTPV becomes the generic error message.
                val configEncryptedMsg = getDataResult(intent)?.getString("encryptedConfigMsg")
                val decryptedMsg = EncryptionUtils.decrypt(configEncryptedMsg!!)
                val creditCardConfig = Gson().fromJson(decryptedMsg, CreditCardConfig::class.java)
                try {
                    connectWithPTPV(creditCardConfig.clientCode,
                            creditCardConfig.terminalNumber,
                            creditCardConfig.password)
                } catch (e: Exception) {
                    showMessage(R.string.error_something_went_wrong)
                }
            } else if (intent?.action ?: "" == "es.torsator.pidetaxi.addingCCFailed") {
                // When adding the card fails, the dialog's button hides the keyboard and closes
                // the screen.
                showDialogWithAction(getString(R.string.error_adding_cc_failed),
                        object : ConfirmationDialogListener {
                            override fun onClick() {
                                this@AddCreditCardActivity.hideKeyboard()
                                finish()
                            }
                        })
            }
        }
    }

    /**
     * Connects with PTPV using the entered card data and the merchant configuration
     */
    private fun connectWithPTPV(merchantCode: String, terminal: String, password: String) {
        // The card fields come from the last successful isValidInput. The merchant values come
        // from the decrypted broadcast config.
        mPresenter.connectWithPTPV(userName, ccNumber, cvv, expiryDate, merchantCode, terminal, password)
    }

    /**
     * EditText credit card watcher
     */
    private val creditCardTextWatcher = object : CustomTextWatcher() {
        override fun onTextChanged(newText: String) {
            // The typed number is copied to the preview first. The brand icon then comes from the
            // first prefix that matches, checked in this order. Any number that matches no prefix,
            // including an empty field, shows the Visa icon.
            sampleCardCCNumberEt.setText(newText)
            if (newText.startsWith(Constant.PREFIX_VISA)) cardIv.setImageResource(R.drawable.ic_visa)
            else if (newText.startsWith(Constant.PREFIX_MASTER_CARD)) cardIv.setImageResource(R.drawable.ic_mastercard)
            else if (newText.startsWith(Constant.PREFIX_AMERICAN_EXPRESS_1) || newText.startsWith(Constant.PREFIX_AMERICAN_EXPRESS_2)) cardIv.setImageResource(R.drawable.ic_american_express)
            else if (newText.startsWith(Constant.PREFIX_JBC)) cardIv.setImageResource(R.drawable.ic_jcb)
            else if (newText.startsWith(Constant.PREFIX_DISCOVER)) cardIv.setImageResource(R.drawable.ic_discover)
            else cardIv.setImageResource(R.drawable.ic_visa)
        }
    }

    /**
     * EditText name watcher
     */
    private val nameTextWatcher = object: CustomTextWatcher() {
        override fun onTextChanged(newText: String) {
            sampleCardNameTv.setText(newText)
        }
    }

    private val expiryDateTextWatcher = object : TextWatcher {
        override fun onTextChanged(data: CharSequence?, p1: Int, p2: Int, p3: Int) {
            // The slash is inserted only when the text reaches two characters through an
            // insertion, where count p3 is greater than before p2. Example: typing "1" then "2"
            // gives length 2 with p2=0 and p3=1, so the field becomes "12/". Deleting back from
            // "12/" to "12" has p2=1 and p3=0, so the slash is not added again.
            if (data?.length == 2 && p3 > p2) expiryDateEt.setText(expiryDateEt.text.insert(2, "/"))
            data?.let {
                // Keeps the cursor at the end of the text after the slash is inserted.
                expiryDateEt.setSelection(it.length)
            }
            // The preview shows the same text, including the inserted slash.
            sampleCardExpiryTv.text = data
        }
        override fun afterTextChanged(arg0: Editable) = Unit
        override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The second presenter is attached here so that initAddPayment can call back into this
        // view.
        initAddingPaymentPresenter.attachView(this)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Each registration here has a matching unregistration in onPause. Broadcasts sent while
        // the screen is paused are not delivered to these receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(paycometPaymentResponseBroadcastReceiver,
                IntentFilter("es.torsator.pidetaxi.paycometPayment"))
        LocalBroadcastManager.getInstance(this).registerReceiver(ccConfigBroadcastReceiver,
                IntentFilter("es.torsator.pidetaxi.ccConfig").apply { addAction("es.torsator.pidetaxi.addingCCFailed") })
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ccConfigBroadcastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paycometPaymentResponseBroadcastReceiver)
    }

    /**
     * Configure views
     */
    private fun initViews() {
        setToolbarTitle(R.string.title_add_new_card)
        continueBtn.setOnClickListener(this)
        expiryDateEt.addTextChangedListener(expiryDateTextWatcher)
        ccNumberEt.addTextChangedListener(creditCardTextWatcher)
        nameEt.addTextChangedListener(nameTextWatcher)
        getToolbar().setNavigationOnClickListener{ onBackPressed() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for the secure payment request code is handled. A cancelled challenge, or
        // a result with securePaymentSuccess false, leaves the screen open with no message.
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.RC_SECURE_PAYMENT) {
            val securePaymentSuccess = getDataResult(data!!)!!.getBoolean("securePaymentSuccess")
            if (securePaymentSuccess) {
                showDialogWithAction(getString(R.string.msg_credit_card_added_successfully),
                        object : ConfirmationDialogListener {
                            override fun onClick() {
                                this@AddCreditCardActivity.hideKeyboard()
                                finish()
                            }
                        })
            }
        }
    }

    /**
     * Opens the secure payment challenge when needed, otherwise shows the success dialog
     */
    override fun onAddPaymentSuccess(creditCardInfo: CreditCardInfo) {
        Log.d("AddCreditCardActivity", ">> onAddPaymentSuccess")
        // A non-null challengeUrl means the card still needs a challenge. The URL is passed to
        // SecurePaymentActivity under the "securePaymentUrl" key, and the outcome returns through
        // onActivityResult under RC_SECURE_PAYMENT.
        if (creditCardInfo.challengeUrl != null) {
            val params = Bundle()
            params.putString("securePaymentUrl", creditCardInfo.challengeUrl)
            navigateToWithResult(SecurePaymentActivity::class.java, params, Constant.RC_SECURE_PAYMENT)
        } else {
            showDialogWithAction(getString(R.string.msg_credit_card_added_successfully),
                    object : ConfirmationDialogListener {
                        override fun onClick() {
                            this@AddCreditCardActivity.hideKeyboard()
                            finish()
                        }
                    })
        }
    }

    /**
     * Validation of input data
     */
    private fun isValidInput(): Boolean {
        // All four fields are stored before any check runs, even when validation fails. The
        // number, CVV and name are trimmed, but the expiry date is kept as typed, including the
        // slash added by the watcher.
        ccNumber = ccNumberEt.text.toString().trim()
        cvv = cvvEt.text.toString().trim()
        userName = nameEt.text.toString().trim()
        expiryDate = expiryDateEt.text.toString()
        // The checks short-circuit in this order, so a failing card number means the CVV, expiry
        // date and name are not checked.
        return PaymentValidation.isValidCCNumber(ccNumber) && PaymentValidation.isValidCVV(cvv)
                && PaymentValidation.isValidExpiryDate(expiryDate) && userName.isValidCharacters
    }

    override fun onClick(v: View?) {
        if (v == continueBtn) {
            // A valid form triggers, in order, an analytics event, the loading indicator and then
            // the init request. The actual card connection waits for the ccConfig broadcast.
            if (isValidInput()) {
                AnalyticsUtils.addEventToAnalytics(FirebaseAnalytics.getInstance(this),
                        FirebaseAnalyticsMethodValue.ADDING_CREDIT_CARD.value,
                        FirebaseAnalyticsEventKey.EVENT_ADDING_CREDIT_CARD.key)
                hideLoading()
                showLoading()
                // The card fields gathered above are used later, once the
                // "es.torsator.pidetaxi.ccConfig" broadcast reaches CCConfigBroadcastReceiver.
                initAddingPaymentPresenter.initAddPayment(PaymentType.CREDIT_CARD.type)
            } else {
                // The same message is shown whichever field failed validation.
                showMessage(R.string.error_add_credit_card_ptpv)
            }
        }
    }

    override fun onBackPressed() {
        // When any field holds text, the user is asked before leaving. The listener closes the
        // screen without hiding the keyboard, unlike the branch for an empty form.
        if (hasData()) {
            showConfirmationDialog(R.string.msg_confirmation_reset_credit_card_data,
                    R.string.msg_keep_adding, R.string.discard,
                    object : ConfirmationDialogListener {
                        override fun onClick() {
                            finish()
                        }
                    })
        } else {
            hideKeyboard()
            finish()
        }
    }

    private fun hasData(): Boolean {
        // The screen counts as holding data when at least one of the four fields is non-empty.
        return ccNumberEt.getString().isNotEmpty() || expiryDateEt.getString().isNotEmpty() ||
                nameEt.getString().isNotEmpty() || cvvEt.getString().isNotEmpty()
    }

}
