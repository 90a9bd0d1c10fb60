/*
 * Drives account activation by a one-time code for the email taken from the launching bundle.
 * onCreate may ask the presenter to resend a code, and it wires the OTP view so that a completed
 * code triggers activation. The presenter answers through the View callbacks: success goes to
 * login, and an error can lead through a dialog to another activation screen.
 */
package es.torsator.pidetaxi.screens.activation.sms

import android.os.Bundle
import android.view.View
import com.mukesh.OnOtpCompletionListener
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.enums.ActivationMethod
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.login.LoginActivity
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_smsactivation.*

class SMSActivationActivity : BaseActivity<SMSActivationContract.View, SMSActivationPresenter>(), SMSActivationContract.View {

    // Holds the launching extras; if it is null, showDialog builds a fresh bundle that holds only
    // the email.
    private var mBundle: Bundle? = null
    private lateinit var email: String
    override var mPresenter: SMSActivationPresenter = SMSActivationPresenter()
    override var toolbarType = ToolbarType.NORMAL

    override fun getContentLayout() = R.layout.activity_smsactivation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()

        mBundle = bundle
        // The email extra is required: a missing bundle or key throws here.
        email = bundle?.getString("email")!!

        // A new code is requested only when arriving from email activation or the reset-password
        // screen, or when sendVerifyMethod is set.
        if (bundle?.getString("comingFromScreen") == "emailActivation"
                || bundle?.getString("sendVerifyMethod") == "sendVerifyMethod"
                || bundle?.getString("comingFromScreen") == "resetPasswordScreen") {
            mPresenter.resendActivationCode(email)
        }

        otpView.setOtpCompletionListener(object : OnOtpCompletionListener {
            override fun onOtpCompleted(otpCode: String) {
                activate(otpCode)
            }

        })
    }

    private fun initView() {
        resendBtn.setOnClickListener(this)
        goToLoginTv.setOnClickListener(this)
    }

    private fun activate(otpCode: String) {
        mPresenter.activate(otpCode, email)
    }

    override fun onActivationSuccess() {
        navigateTo(LoginActivity::class.java)
        // finishAffinity also closes the activities below this one in the task, so back does not
        // return to activation.
        finishAffinity()
    }

    override fun onResendActivationCodeSuccess() {
        showMessage(R.string.msg_activation_sms_sent)
    }

    override fun onActivationError(businessError: BusinessError) {
        // The dialog path is taken only when the error's extra data names EMAIL as the activation
        // method; any other error shows the message mapped from its error code.
        if (businessError.extraData?.applicationActivationMethod != null && businessError.extraData?.applicationActivationMethod == ActivationMethod.EMAIL.value) {
            showDialog(businessError)
        } else {
            showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
        }
    }

    private fun showDialog(businessError: BusinessError) {
        val msg = getString(R.string.msg_activation_method_changed_to_email)
        showDialogWithAction(msg, object : ConfirmationDialogListener {
            override fun onClick() {

                if (mBundle != null) {
                    startNavigating(businessError)
                } else {
                    mBundle = Bundle()
                    mBundle!!.putString("email", email)
                    startNavigating(businessError)
                }
                this@SMSActivationActivity.hideKeyboard()
                finish()
            }
        })
    }

    fun startNavigating(businessError: BusinessError) {
        // Marks the bundle with this screen as the origin; mBundle must be non-null here, which
        // showDialog ensures before calling.
        mBundle!!.putString("comingFromScreen", "smsActivation")
        navigateToActivationActivity(businessError.extraData?.applicationActivationMethod, mBundle!!)
    }

    override
    fun onClick(view: View?) {
        when (view) {
            resendBtn -> mPresenter.resendActivationCode(email)

            goToLoginTv -> goToLogin()

            else -> super.onClick(view)
        }
    }

    override fun onBackPressed() {
        // Reports REGISTERATION_CYCLE_ENDED to the activity that started this one for a result.
        setResult(Constant.REGISTERATION_CYCLE_ENDED)
        super.onBackPressed()
    }
}
