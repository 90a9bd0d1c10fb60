/*
 * Lets a subscriber confirm or enter an e-mail address and routes them to the next step of linking
 * a subscriber account. The field is prefilled from the stored user, and a text watcher enables
 * the continue button only while the text is a valid address. Continue hands the address to the
 * presenter, which calls back onEmailExists, onEmailDoesntExist,
 * onSubscriberEmailRequestLinkSuccess or onAccountAlreadyLinked. Each path that leaves opens a
 * child screen for a result, passing the address through createBundle, and the child's result code
 * decides whether this screen closes, reroutes to activation or stays open.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_email

import android.content.Intent
import android.os.Bundle
import android.view.View

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.subscriber.activate.ActivateSubscriberAccountActivity
import es.torsator.pidetaxi.screens.subscriber.subscriber_email.verify.SubscriberEmailVerificationActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.ErrorCode
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.isValidEmail
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_subscriber_email.*

class SubscriberEmailActivity : BaseActivity<SubscriberEmailContract.View, SubscriberEmailPresenter>(),
    SubscriberEmailContract.View, View.OnClickListener {
    override var mPresenter = SubscriberEmailPresenter()
    override var toolbarType = ToolbarType.NONE
    override fun getContentLayout(): Int = R.layout.activity_subscriber_email
    // Starts false and is only updated by the text watcher, so it reflects typed text, not the
    // prefilled value.
    private var isValidEmail: Boolean = false
    // Holds the prefilled address until continue overwrites it with the field text; createBundle
    // reads it, so each child screen gets the last address submitted.
    private lateinit var subscriberEmail: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    private fun initViews() {
        //Get the user email
        val user = LocalStorage.getUser()
        // A missing user or e-mail leaves both the field and this property empty.
        subscriberEmail = user?.email.orEmpty()
        emailEt.setText(subscriberEmail)
        //Form Validation
        continueBtn.setOnClickListener(this)
        // Attached after setText, so the prefilled text does not trigger validation; the button is
        // only toggled from the first edit on.
        emailEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidEmail = text.isValidEmail
                isValidInput()
            }
        })
    }

    private fun isValidInput() {
        if (isValidEmail) {
            continueBtn.enable()
        } else {
            continueBtn.disable()
        }
    }

    override fun onClick(view: View?) {
        when (view) {
            continueBtn -> {
                subscriberEmail = emailEt.text.toString()
                mPresenter.checkSubscriberUserEmails(subscriberEmail)
            }
            else -> super.onClick(view)
        }
    }

    override fun onEmailExists() {
        navigateToWithResult(
            ActivateSubscriberAccountActivity::class.java,
            createBundle(),
            Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY
        )
    }

    // A locally unknown address is not rejected; the server is asked to send a verification link
    // to it instead.
    override fun onEmailDoesntExist() {
        mPresenter.requestSubscriberEmailLink(subscriberEmail)
    }

    override fun onSubscriberEmailRequestLinkSuccess() {
        navigateToWithResult(
            SubscriberEmailVerificationActivity::class.java,
            createBundle(),
            Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY
        )
    }

    override fun onAccountAlreadyLinked(businessError: BusinessError) {
        // Without a server message no dialog is shown and the screen stays where it is.
        businessError.errorMessage?.let {
            showDialogWithAction(it, object : ConfirmationDialogListener {
                override fun onClick() {
                    navigateToWithResult(
                        ActivateSubscriberAccountActivity::class.java,
                        createBundle(),
                        Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY
                    )
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a 1011 result from a child screen is passed up and closes this screen. A verified
        // e-mail (10001) goes on as an existing one; any other result leaves it open.
        if (resultCode == Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY) {
            setResult(Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY)
            finish()
        } else if (resultCode == ErrorCode.SUBSCRIBER_EMAIL_ACTIVATED) {
            // Reuses the existing-address route, opening the activation screen with the same
            // bundle.
            onEmailExists()
        }
    }

    // Reads the lateinit subscriberEmail, so calling it before initViews has run would throw
    // instead of returning an empty bundle.
    fun createBundle(): Bundle {
        val args = Bundle()
        args.putString("subscriberEmail", subscriberEmail)
        return args
    }
}
