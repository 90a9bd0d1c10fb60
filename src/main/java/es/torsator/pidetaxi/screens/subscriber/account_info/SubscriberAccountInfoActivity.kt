/*
 * Screen where a user enters a PIN to activate a subscriber account passed in through the launch
 * bundle. A text watcher on the PIN field toggles the continue button. A click has the presenter
 * build a request from the bundled account and the PIN, then send it. On success the presenter
 * calls back onActivateSubscriberAccountSuccess, which appends the account to the locally stored
 * user and closes the screen with a result code.
 */
package es.torsator.pidetaxi.screens.subscriber.account_info

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.isValidPIN
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils
import kotlinx.android.synthetic.main.activity_subscriber_account_info.*

class SubscriberAccountInfoActivity :
    BaseActivity<SubscriberAccountInfoContract.View, SubscriberAccountInfoPresenter>(),
    SubscriberAccountInfoContract.View {

    private lateinit var spinner: Spinner
    private var arrayAdapter: ArrayAdapter<String>? = null
    private var companySelected: String? = null
    private var subscriberAccount: SubscriberDataAccount? = null
    // Result of the latest PIN validity check from the text watcher; isValidInput reads it to
    // enable or disable the continue button.
    private var isValidPIN: Boolean = false

    override var toolbarType: ToolbarType = ToolbarType.NORMAL

    override var mPresenter: SubscriberAccountInfoPresenter = SubscriberAccountInfoPresenter()

    override fun getContentLayout(): Int = R.layout.activity_subscriber_account_info

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.title_activate_subscriber_account)
        getDataFromBundle()
        initViews()
    }

    private fun getDataFromBundle(){
        subscriberAccount = mPresenter.getSubscriberAccountFromBundle(bundle)
    }

    private fun initViews(){
        etPin.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidPIN = text.isValidPIN
                isValidInput()
            }
        })
        // Starts disabled; only a text change that reports a valid PIN enables it.
        continueBtn.disable()
        continueBtn.setOnClickListener {
            val enteredPin = etPin.text.toString()
            val subscriberAccountRequest = mPresenter.createSubscriberAccountRequestModel(subscriberAccount, enteredPin)
            // The request is sent only when the presenter could build it and a PIN was typed;
            // otherwise a generic error dialog with a no-op button is shown.
            if (subscriberAccountRequest != null && enteredPin.isNotEmpty()) {
                mPresenter.activateSubscriberAccount(subscriberAccountRequest)
            } else{
                showDialogWithAction(getString(R.string.error_couldnt_proceed_please_try_again_later), object : ConfirmationDialogListener{
                    override fun onClick() {
                        //No action needed
                    }
                })
            }
        }
    }

    private fun isValidInput() {
        if(isValidPIN){
            continueBtn.enable()
        } else {
            continueBtn.disable()
        }
    }

    override fun onActivateSubscriberAccountSuccess(subscriberInfo: SubscriberDataAccount) {
        val user = LocalStorage.getUser()
        // orEmpty treats a missing account list as empty, so a user with no accounts ends up with
        // a one-element list holding the new account; if no user is stored, the safe call skips
        // the assignment.
        user?.subscriberData = (user?.subscriberData.orEmpty() + subscriberInfo).toMutableList()
        LocalStorage.saveUser(user)
        DialogUtils.showDialogWithAction(this, getString(R.string.msg_subscriber_account_activated_successfully), object : ConfirmationDialogListener{
            override fun onClick() {
                // The result code is set before finish so the launching screen receives it.
                setResult(Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY)
                hideKeyboard()
                finish()
            }
        })
    }
}
