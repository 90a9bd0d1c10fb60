/*
 * Lets a user ask for a password reset by email. The reset button stays disabled until the email
 * field's text passes isValidEmail. A click hides the keyboard, stores the text in userEmail and
 * hands it to the presenter, which reports back through onResetingPasswordSuccess or
 * onActivationError. When the error's extra data names the email or SMS activation method, a
 * dialog offers to resend; confirming puts userEmail and the source screen into mBundle, opens the
 * activation screen and finishes this one.
 */
package es.torsator.pidetaxi.screens.resetpassword

import android.os.Bundle
import android.view.View
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.enums.ActivationMethod
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.isValidEmail
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_reset_password.*

class ResetPasswordActivity : BaseActivity<ResetPasswordContract.View, ResetPasswordPresenter>(),
    ResetPasswordContract.View, View.OnClickListener {

    override var toolbarType: ToolbarType = ToolbarType.NONE
    override var mPresenter: ResetPasswordPresenter = ResetPasswordPresenter()
    // Assigned on each reset click before the presenter is called, and read later by the resend
    // dialog callback.
    private lateinit var userEmail: String

    override fun getContentLayout(): Int {
        return R.layout.activity_reset_password
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    //iniciar vistas
    private fun initViews() {
        // Starts disabled because no text change has run yet, so an empty field cannot be
        // submitted.
        resetBtn.disable()

        resetBtn.setOnClickListener(this)
        emailEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidEmail = text.isValidEmail
                isValidInput()

            }
        })
    }

    //hacer clic 
    override fun onClick(view: View?) {
        if (view == resetBtn) {
            hideKeyboard()
            // Captured at click time, so edits made afterwards change neither the email sent nor
            // the one passed to activation.
            userEmail = emailEt.text.toString()
            resetPassword()
        } else {
            // Any other view falls through to the base activity's click handling.
            super.onClick(view)
        }
    }

    // restaura la contraseña
    private fun resetPassword() {
        mPresenter.resetPassword(userEmail)
    }

    // Rewritten on every text change and false until the first one.
    private var isValidEmail: Boolean = false

    //activa el botón solo si el email es valido
    private fun isValidInput() {
        if (isValidEmail) {
            resetBtn.enable()
        } else {
            resetBtn.disable()
        }
    }

    override fun onResetingPasswordSuccess() {
        showMessage(R.string.msg_reset_password_email_sent)
    }

    private var mBundle: Bundle? = null

    //mostras el error
    override fun onActivationError(businessError: BusinessError) {
        // The activation method in extraData picks the dialog text: the EMAIL value gives the mail
        // message and the SMS value the SMS message. A null extraData or any other method falls
        // through to the generic error.
        if (businessError.extraData?.applicationActivationMethod != null && businessError.extraData?.applicationActivationMethod == ActivationMethod.EMAIL.value) {
            showDialogWithOptions(R.string.msg_account_inactive_mail, businessError)
        } else if (businessError.extraData?.applicationActivationMethod != null && businessError.extraData?.applicationActivationMethod == ActivationMethod.SMS.value) {
            showDialogWithOptions(R.string.msg_account_inactive_sms, businessError)
        } else {
            // If errorCode is null, showError receives null instead of a looked-up message.
            showError(
                businessError.errorCode?.let {
                    BusinessError.getErrorMessage(it)
                }
            )
        }
    }

    private fun showDialogWithOptions(message: Int, businessError: BusinessError) {
        showConfirmationDialog(
            message,
            R.string.cancel,
            R.string.resend,
            object : ConfirmationDialogListener {
                override fun onClick() {
                    // Creates the bundle on the first confirmation and reuses it afterwards, so
                    // the email is set before startNavigating reads mBundle with !!.
                    if (mBundle != null) {
                        mBundle?.putString("email", userEmail)

                    } else {
                        mBundle = Bundle()
                        mBundle?.putString("email", userEmail)
                    }

                    startNavigating(businessError)
                   this@ResetPasswordActivity.hideKeyboard()
                    // Removes this screen from the back stack once navigation has started.
                    finish()
                }
            })
    }


    fun startNavigating(businessError: BusinessError) {
        // Requires mBundle to be non-null, and only the dialog callback creates it, so calling
        // this first from elsewhere throws.
        mBundle!!.putString("comingFromScreen", "resetPasswordScreen")
        navigateToActivationActivity(businessError.extraData?.applicationActivationMethod, mBundle!!)
    }
}
