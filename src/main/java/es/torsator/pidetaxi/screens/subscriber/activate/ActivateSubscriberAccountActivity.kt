/*
 * Lets a subscriber enter an email, checks it with a SubscriberEmailPresenter, and then either
 * lists the accounts not yet activated for that email or requests a verification link. The email
 * field starts with the stored user's email, and the continue button is enabled only while the
 * text passes isValidEmail. If the email exists or is already linked, the main presenter loads the
 * unactivated accounts. A non-empty list opens a bottom sheet, picking an account opens an info
 * screen, and an empty list shows a dialog. Both child screens are started with request code
 * PAYMENT_METHOD_ADDED_SUCCESSFULLY, and when a child returns that result this screen closes with
 * the same result; subscriberEmail is the state every callback reads.
 */
package es.torsator.pidetaxi.screens.subscriber.activate

import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.subscriber.account_info.SubscriberAccountInfoActivity
import es.torsator.pidetaxi.screens.subscriber.accounts.SubscriberAccountsBottomSheet
import es.torsator.pidetaxi.screens.subscriber.subscriber_email.SubscriberEmailContract
import es.torsator.pidetaxi.screens.subscriber.subscriber_email.SubscriberEmailPresenter
import es.torsator.pidetaxi.screens.subscriber.subscriber_email.verify.SubscriberEmailVerificationActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.ErrorCode
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.isValidEmail
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_activate_subscriber_account.*

class ActivateSubscriberAccountActivity : BaseActivity<ActivateSubscriberAccountContract.View, ActivateSubscriberAccountPresenter>(),
    ActivateSubscriberAccountContract.View, SubscriberAccountsBottomSheet.SubscriberAccountsFragmentCommunicator,
    SubscriberEmailContract.View {

    // Kept so that a later reload of accounts can pass it to the bottom sheet, as JSON, as the
    // current choice.
    private var selectedSubscriberAccount: SubscriberDataAccount? = null
    // Set from local storage at start and overwritten with the field's text on each continue
    // click, even if the check that follows fails.
    private var subscriberEmail: String? = null
    private val subscriberEmailPresenter: SubscriberEmailPresenter = SubscriberEmailPresenter()
    // Last isValidEmail result from the text watcher; isValidInput reads it to enable or disable
    // continueBtn.
    private var isValidEmail = true

    override var mPresenter: ActivateSubscriberAccountPresenter = ActivateSubscriberAccountPresenter()

    override fun getContentLayout() = R.layout.activity_activate_subscriber_account

    override var toolbarType: ToolbarType = ToolbarType.NORMAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.title_activate_subscriber_account)
        // initViews runs first so that subscriberEmail is loaded and the watcher is attached
        // before updateUI sets the text again.
        initViews()
        updateUI()
    }

    private fun initViews() {
        subscriberEmail = LocalStorage.getUser()?.email
        etSubscriberEmail.setText(subscriberEmail)
        // Attaching this activity as the email presenter's view is what lets onEmailExists,
        // onEmailDoesntExist and the other SubscriberEmailContract callbacks reach it.
        subscriberEmailPresenter.attachView(this)
        etSubscriberEmail.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidEmail = text.isValidEmail
                isValidInput()
            }
        })
        // Disabled after the watcher is attached; only a text change enables it again, through
        // isValidInput.
        continueBtn.disable()
        continueBtn.setOnClickListener {
            // Reads the field again on each click, so edits made since start are used; an empty
            // field does nothing.
            subscriberEmail = etSubscriberEmail.text.toString()
            if (!subscriberEmail.isNullOrEmpty()) {
                checkSubscriberEmail(subscriberEmail!!)
            }
        }
    }

    private fun isValidInput() {
        if (isValidEmail) continueBtn.enable()
        else continueBtn.disable()
    }

    private fun checkSubscriberEmail(subscriberEmail: String) {
        subscriberEmailPresenter.checkSubscriberUserEmails(subscriberEmail)
    }

    private fun updateUI() {
        etSubscriberEmail.setText(this.subscriberEmail)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only resultCode is checked, so any child that returns one of these codes takes the same
        // branch whatever its requestCode.
        when (resultCode) {
            Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY -> {
                // Hands the success on to this screen's caller with the same result code.
                setResult(Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY)
                finish()
            }
            ErrorCode.SUBSCRIBER_EMAIL_ACTIVATED -> {
                // Volver a buscar las cuentas no activadas y empezar de nuevo.
                if (subscriberEmail != null) {
                    // Reloading the accounts opens the bottom sheet again or shows the
                    // all-activated dialog.
                    mPresenter.getUnActivatedAccounts(subscriberEmail!!)
                }
            }
        }
    }

    private fun openSubscriberAccountInfo(companySelected: SubscriberDataAccount) {
        val bundle = Bundle()
        // The account travels as a Gson JSON string under the "subscriberAccount" key, so the
        // receiving screen must parse the same shape.
        bundle.putString("subscriberAccount", Gson().toJson(companySelected))
        // The request code is the same success code that onActivityResult checks as a result code.
        navigateToWithResult(SubscriberAccountInfoActivity::class.java, bundle, Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY)
    }

    private fun openSubscriberAccountsBottomSheet(
        selectedAccountString: String?,
        subscriberDataList: String
    ) {
        SubscriberAccountsBottomSheet.newInstance(selectedAccountString, subscriberDataList)
            .show(
                supportFragmentManager,
                SubscriberAccountsBottomSheet::class.java.name
            )
    }

    // Called by the bottom sheet; the choice is stored before the info screen opens, so a later
    // reload can preselect it.
    override fun onSubscriberAccountSelected(subscriberAccount: SubscriberDataAccount) {
        selectedSubscriberAccount = subscriberAccount
        openSubscriberAccountInfo(subscriberAccount)
    }

    override fun onGettingUnactivatedSubscriberAccountsSuccessful(data: List<SubscriberDataAccount>) {
        // Example: if no account has been picked yet, this is null and the sheet opens with
        // nothing preselected.
        val selectedAccountString = if (selectedSubscriberAccount != null) Gson().toJson(selectedSubscriberAccount) else null
        val subscriberDataList = Gson().toJson(data)
        // An empty list means nothing is left to activate, so a dialog whose button does nothing
        // is shown instead of the sheet.
        if (data.isNotEmpty()) {
            openSubscriberAccountsBottomSheet(
                selectedAccountString,
                subscriberDataList
            )
        } else {
            val message = getString(R.string.all_subscriber_accounts_are_activated)
            showDialogWithAction(message, object : ConfirmationDialogListener {
                override fun onClick() {}
            })
        }
    }

    override fun onEmailExists() {
        if (subscriberEmail != null)
            mPresenter.getUnActivatedAccounts(subscriberEmail!!)

    }

    // For an unknown email, a verification link is requested; its success callback opens the
    // verification screen.
    override fun onEmailDoesntExist() {
        if (subscriberEmail != null)
            subscriberEmailPresenter.requestSubscriberEmailLink(subscriberEmail!!)

    }

    override fun onSubscriberEmailRequestLinkSuccess() {
        // Passes the email in a bundle and uses the same request code, so a success result from
        // verification also closes this screen.
        navigateToWithResult(
            SubscriberEmailVerificationActivity::class.java,
            createBundle(),
            Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY
        )
    }

    // An account that is already linked is handled like an existing email: the accounts are
    // loaded.
    override fun onAccountAlreadyLinked(businessError: BusinessError) {
        if (subscriberEmail != null)
            mPresenter.getUnActivatedAccounts(subscriberEmail!!)

    }


    // Key "subscriberEmail"; the value is null if no email has been stored or entered yet.
    fun createBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("subscriberEmail", subscriberEmail)
        return bundle
    }
}
