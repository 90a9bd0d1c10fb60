/*
 * First step of registration: the user types an email, or it is prefilled from a Google account
 * passed in the launch bundle, and Next stays enabled only while the text passes isValidEmail.
 * Tapping Next stores the text in userEmail and asks EmailPresenter to verify it; the presenter
 * answers through onVerifyEmailSuccess. A valid answer opens RegistrationInfoActivity with a
 * RegisterRequest holding the email. Otherwise the existing account's status chooses a login/reset
 * dialog or an activation screen. When the registration screen returns with the end-of-cycle
 * request code, this screen returns that code to its own caller and closes.
 */
package es.torsator.pidetaxi.screens.register.emailactivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.RegisterRequest
import es.torsator.pidetaxi.entities.VerifyEmailResponse
import es.torsator.pidetaxi.enums.ActivationMethod
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.enums.UserStatus
import es.torsator.pidetaxi.screens.register.registrationinfo.RegistrationInfoActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.isValidEmail
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.actvity_email.*

class EmailActivity : BaseActivity<EmailContract.EmailView, EmailPresenter>(), EmailContract.EmailView {

    override var mPresenter: EmailPresenter = EmailPresenter()
    override var toolbarType: ToolbarType = ToolbarType.NONE
    override fun getContentLayout(): Int = R.layout.actvity_email

    // Assigned only when Next is tapped. goToNextStep and the activation branches read it, and
    // they run only after that tap's verification.
    private lateinit var userEmail: String
    // Recomputed by the text watcher on every change of the email field.
    private var isValidEmail: Boolean = false
    private var googleSignInAccount: GoogleSignInAccount? = null

    companion object {
        const val ARG_GOOGLE_ACCOUNT = "googleAccount"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null when no Google account was passed; then nothing is prefilled and nothing is
        // forwarded in goToNextStep.
        googleSignInAccount = bundle?.getParcelable(ARG_GOOGLE_ACCOUNT)

        // The watcher is attached before initViews so that the Google email set there is also
        // checked, and Next is enabled if it is valid.
        initTextWatcher()
        initViews()
    }

    private fun initViews() {
        // Next starts disabled and is enabled only by a valid email in the field.
        nextBtn.disable()
        // Clicks on Next are handled in the onClick override below.
        nextBtn.setOnClickListener(this)

        goToLoginTv.setOnClickListener {
            goToLogin()
        }

        if (googleSignInAccount != null) {
            getDataFromGoogleAccount()
        }
    }

    private fun initTextWatcher() {
        emailEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidEmail = text.isValidEmail
                isValidInput()
            }
        })
    }

    private fun getDataFromGoogleAccount() {
        val email = googleSignInAccount?.email
        emailEt.setText(email)
    }

    private fun getDataFromTempUser() {
        val tempUser = LocalStorage.getTempUserForRegistration()
        if ((tempUser?.email) != null && tempUser.email!!.isNotEmpty()) {
            emailEt.setText(tempUser.email)
            nextBtn.enable()
        }
    }

    private fun isValidInput() {
        if (isValidEmail) {
            nextBtn.enable()
        } else {
            nextBtn.disable()
        }
    }

    override fun onClick(view: View?) {
        when (view) {
            nextBtn -> {
                hideKeyboard()
                // The email is captured before verifying because the later callbacks read
                // userEmail, not the text field.
                userEmail = emailEt.text.toString()
                mPresenter.verifyEmail(userEmail)
            }
            else -> super.onClick(view)
        }
    }

    private fun saveEmailInTempUser() {
        mPresenter.saveEmailInTempUser(userEmail)
    }

    /** ######################  PRESENTER METHODS  ###################### **/
    override fun goToNextStep() {
        // The email travels twice, as a plain "email" string and inside the RegisterRequest. The
        // Google account is added only when one exists.
        val bundle = Bundle()
        val request = RegisterRequest()
        request.email = userEmail
        bundle.putString("email", userEmail)
        bundle.putParcelable("registerRequest", request)
        if (googleSignInAccount != null) bundle.putParcelable(ARG_GOOGLE_ACCOUNT, googleSignInAccount)
        // Started for a result so that onActivityResult can react to the REGISTERATION_CYCLE_ENDED
        // request code.
        navigateToWithResult(RegistrationInfoActivity::class.java, bundle, Constant.REGISTERATION_CYCLE_ENDED)
    }

    override fun onVerifyEmailSuccess(verifyEmailResponse: VerifyEmailResponse) {
        if (verifyEmailResponse.valid) {
            goToNextStep()
        } else {
            val applicationActivationMethod = verifyEmailResponse.applicationActivationMethod
            val userStatus = verifyEmailResponse.userStatus

            // An active account cannot register again, so the dialog offers login or password
            // reset instead.
            if (userStatus == UserStatus.ACTIVE.value) {
                showConfirmationDialog(R.string.msg_user_exists_you_can, R.string.btn_login,
                        R.string.btn_reset_password, object : ConfirmationDialogListener {
                    override fun onClick() {
                        openResetPassword()
                    }
                }, object : ConfirmationDialogListener {
                    override fun onClick() {
                        openLogin()
                    }
                })

                return
            }
            else if (userStatus == UserStatus.IN_ACTIVE.value) {
                // For an inactive account, the activation method chooses an email or SMS
                // activation screen, and both receive the email. Any other method or status leaves
                // the user on this screen.
                if (applicationActivationMethod == ActivationMethod.EMAIL.value) {
                    val bundle = Bundle()
                    bundle.putString("email", userEmail)
                    openEmailActivation(bundle)
                } else if (applicationActivationMethod == ActivationMethod.SMS.value) {
                    val bundle = Bundle()
                    bundle.putString("email", userEmail)
                    openSMSActivation(bundle)
                }

                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            Constant.REGISTERATION_CYCLE_ENDED -> {
                // The same code is passed on to whichever activity started this one, so the
                // registration chain can close step by step. Other request codes are ignored here.
                setResult(Constant.REGISTERATION_CYCLE_ENDED)
                finish()
            }
        }
    }
}
