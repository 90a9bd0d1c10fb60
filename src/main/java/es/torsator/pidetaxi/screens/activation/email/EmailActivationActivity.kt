package es.torsator.pidetaxi.screens.activation.email

import android.os.Bundle
import android.view.View
import com.mukesh.OnOtpCompletionListener
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.enums.ActivationMethod
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.activation.sms.SMSActivationContract
import es.torsator.pidetaxi.screens.activation.sms.SMSActivationPresenter
import es.torsator.pidetaxi.screens.login.LoginActivity
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_email_activation.*

/**
 * The e-mail twin of SMSActivationActivity: the activation code comes by e-mail, and an account
 * switched to SMS activation goes on to the SMS screen.
 */
class EmailActivationActivity : BaseActivity<SMSActivationContract.View, SMSActivationPresenter>(),
    SMSActivationContract.View {

    private var mBundle: Bundle? = null
    private lateinit var email: String
    override var mPresenter = SMSActivationPresenter()
    override var toolbarType = ToolbarType.NORMAL

    override fun getContentLayout() = R.layout.activity_email_activation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resendBtn.setOnClickListener(this)
        goToLoginTv.setOnClickListener(this)

        mBundle = bundle
        email = bundle?.getString("email")!!

        // As on the SMS screen, a code is sent on open only when the user comes from a screen that
        // didn't send one.
        if (bundle?.getString("comingFromScreen") == "smsActivation"
                || bundle?.getString("sendVerifyMethod") == "sendVerifyMethod"
                || bundle?.getString("comingFromScreen") == "resetPasswordScreen") {
            mPresenter.resendActivationCode(email)
        }

        otpView.setOtpCompletionListener(object : OnOtpCompletionListener {
            override fun onOtpCompleted(otp: String) {
                mPresenter.activate(otp, email)
            }
        })
    }

    override fun onActivationSuccess() {
        navigateTo(LoginActivity::class.java)
        finishAffinity()
    }

    override fun onResendActivationCodeSuccess() {
        showMessage(R.string.msg_activation_code_sent_by_email)
    }

    override fun onActivationError(businessError: BusinessError) {
        if (businessError.extraData?.applicationActivationMethod == ActivationMethod.SMS.value) {
            showDialogWithAction(getString(R.string.msg_activation_method_changed_to_sms), object : ConfirmationDialogListener {
                override fun onClick() {
                    val bundle = mBundle ?: Bundle().apply { putString("email", email) }
                    bundle.putString("comingFromScreen", "emailActivation")
                    // Opens the SMS screen and closes this one.
                    navigateToActivationActivity(ActivationMethod.SMS.value, bundle)
                }
            })
        } else {
            showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
        }
    }

    override fun onClick(view: View?) {
        when (view) {
            resendBtn -> mPresenter.resendActivationCode(email)
            goToLoginTv -> goToLogin()
            else -> super.onClick(view)
        }
    }

    override fun onBackPressed() {
        // Like the SMS screen, the caller gets 1012 when the user backs out.
        setResult(Constant.REGISTERATION_CYCLE_ENDED)
        super.onBackPressed()
    }
}
