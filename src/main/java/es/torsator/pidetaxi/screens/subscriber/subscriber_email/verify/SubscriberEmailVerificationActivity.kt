/*
 * Lets a subscriber confirm their email address by typing an eight-character code, or ask for the
 * link to be sent again. onCreate reads the address from the launching bundle into a lateinit
 * field that both click actions use. A text watcher enables the activate button once the field
 * holds eight characters. The click handler then rechecks the trimmed code before sending a
 * request through the presenter, which answers through the View callbacks.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_email.verify

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.SubscriberEmailVerificationRequest
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.ErrorCode
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import kotlinx.android.synthetic.main.activity_subscriber_email_activation.*

class SubscriberEmailVerificationActivity :
    BaseActivity<SubscriberEmailVerificationContract.View, SubscriberEmailVerificationPresenter>(),
    SubscriberEmailVerificationContract.View, View.OnClickListener {

    private var mBundle: Bundle? = null
    private lateinit var subscriberEmail: String

    override var mPresenter: SubscriberEmailVerificationPresenter =
        SubscriberEmailVerificationPresenter()

    override var toolbarType: ToolbarType = ToolbarType.NORMAL

    override fun getContentLayout(): Int = R.layout.activity_subscriber_email_activation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBundle = bundle
        // If the bundle or its subscriberEmail entry is missing, the !! throws and the screen
        // fails to open.
        subscriberEmail = bundle?.getString("subscriberEmail")!!
        initView()
    }

    private fun initView() {
        //Disable button by default
        activateBtn.disable()
        addTextListenerToVerificationCodeText()
        //set listeners
        activateBtn.setOnClickListener(this)
        resendTv.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view) {
            activateBtn -> {
                val verificationCode =
                    verificationCodeEt.text.toString().trim()
                // Builds the request only for a valid code, pairing the stored address with the
                // typed token; otherwise it shows an error and never calls the presenter.
                if (isValidInput(verificationCode)) {
                    val dto =
                        SubscriberEmailVerificationRequest()
                    dto.mailToLink = subscriberEmail
                    dto.linkToken = verificationCode
                    mPresenter.verifySubscriberEmailActivationCode(dto)
                } else {
                    showMessage(getString(R.string.error_subscriber_email_invalid_verification_code))
                }
            }
            resendTv -> {
                mPresenter.requestSubscriberEmailLink(subscriberEmail)
            }
            else -> {
                // Any other view falls through to the base activity's click handling.
                super.onClick(view)
            }
        }
    }

    private fun isValidInput(verificationCode: String): Boolean {
        // The code must be exactly 8 characters after trimming: " AB12CD34 " passes, while a
        // 9-character entry enables the button but is rejected here.
        return verificationCode.isNotEmpty() && verificationCode.length == 8
    }

    override fun onSubscriberEmailVerificationSuccess() {
        val bundle = Bundle()
        bundle.putString("subscriberEmail", subscriberEmail)
        // Reports the activation result code to the launching screen, then hides the keyboard and
        // closes.
        setResult(ErrorCode.SUBSCRIBER_EMAIL_ACTIVATED)
        hideKeyboard()
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards a payment-method result from an activity started here to this screen's own
        // caller, then closes.
        if (resultCode == Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY) {
            setResult(Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY)
            finish()
        }
    }

    fun addTextListenerToVerificationCodeText() {
        verificationCodeEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Counts the raw, untrimmed text, so seven characters plus a space still enable
                // the button.
                if (verificationCodeEt.text.length < 8) {
                    activateBtn.disable()
                } else {
                    activateBtn.enable()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    override fun onSubscriberEmailRequestLinkSuccess() {
        showMessage(R.string.msg_activation_email_sent)
    }

}
