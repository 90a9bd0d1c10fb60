/*
 * Runs the last registration step, where the user enters a password and accepts the terms, and the
 * register button is enabled only while both hold. A partly filled RegisterRequest arrives in the
 * launching bundle, and on click the password is copied into it and passed to the presenter.
 * onRegisterSuccess then picks a path from the returned activation method: email or SMS screens
 * started for a result, or an automatic login with the same credentials that opens MainActivity.
 * When an activation screen returns, this screen forwards the result and finishes.
 */
package es.torsator.pidetaxi.screens.register

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.entities.RegisterRequest
import es.torsator.pidetaxi.entities.RegisterResponse
import es.torsator.pidetaxi.enums.ActivationMethod
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.activation.email.EmailActivationActivity
import es.torsator.pidetaxi.screens.activation.sms.SMSActivationActivity
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.isValidPassword
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity<RegisterContract.View, RegisterPresenter>(), RegisterContract.View {

    private lateinit var userPassword: String
    // Updated on every password edit and combined with the terms checkbox in isValidInput.
    private var isValidPassword: Boolean = false
    // Carries the registration data from the register call into the activation bundle and the
    // silent login.
    private var registerRequest: RegisterRequest? = null
    override var mPresenter: RegisterPresenter = RegisterPresenter()
    override var toolbarType: ToolbarType = ToolbarType.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extra is absent this stays null, and the register click then sends nothing.
        registerRequest = bundle?.getParcelable("registerRequest")

        initViews()
    }

    private fun initViews() {
        val htmlContent = Html.fromHtml(getString(R.string.label_agree_terms))
        // Auto-linking is cleared before the text is set so the only links are the HTML anchors,
        // which LinkMovementMethod makes clickable.
        tvTermsPrivacy.autoLinkMask = 0
        tvTermsPrivacy.text = htmlContent
        tvTermsPrivacy.movementMethod = LinkMovementMethod.getInstance()
        // Starts disabled because there is no valid password or accepted terms yet.
        registerBtn.disable()
        registerBtn.setOnClickListener(this)

        passwordEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidPassword = text.isValidPassword
                // Re-evaluated on each keystroke so the button follows the current password.
                isValidInput()
            }
        })

        goToLoginTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goToLogin()
            }
        })

        cbAgree.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Ticking or unticking the terms re-checks both conditions.
                isValidInput()
            }
        })
    }

    // Enables the button only when both conditions hold; a valid password with the box unticked,
    // for example, leaves it disabled.
    private fun isValidInput() {
        if (isValidPassword && cbAgree.isChecked)
            registerBtn.enable()
        else
            registerBtn.disable()
    }

    override fun register(registerRequest: RegisterRequest) {
        mPresenter.register(registerRequest)
    }

    // The email put in the bundle comes from the request this screen sent, not from the response.
    // An activation method that matches none of the three values does nothing.
    override fun onRegisterSuccess(registerResponse: RegisterResponse) {
        val activationMethod = registerResponse.activationMethod
        val email = registerRequest?.email
        val bundle = Bundle().apply {
            putString("activationMethod", activationMethod)
            putString("email", email)
        }

        if (activationMethod.equals(ActivationMethod.EMAIL.value)) {
            navigateToEmailActivation(bundle)
        } else if (activationMethod.equals(ActivationMethod.SMS.value)) {
            navigateToSMSActivation(bundle)
        } else if (activationMethod.equals(ActivationMethod.AUTO.value)) {
            doSilentLogin()
        }
    }

    // Accounts activated automatically are logged in with the credentials just registered.
    private fun doSilentLogin() {
        Toast.makeText(this, R.string.register_successfuly, Toast.LENGTH_LONG).show()

        AnalyticsUtils.addEventToAnalytics(
            firebaseAnalytics = FirebaseAnalytics.getInstance(this),
            methodValue = FirebaseAnalyticsMethodValue.NEW_USER_LOGIN.value,
            eventKey = "login"
        )

        // The bare return inside run leaves doSilentLogin entirely, so a missing email or password
        // skips the login after the toast and analytics event.
        val loginRequest = registerRequest?.run { LoginRequest(email ?: return, password ?: return) }
        mPresenter?.run {
            loginRequest?.let { silentLogin(it) }
        }
    }

    override fun navigateToSMSActivation(bundle: Bundle) {
        navigateToWithResult(SMSActivationActivity::class.java,
            bundle,
            Constant.REGISTERATION_CYCLE_ENDED
        )
    }

    override fun navigateToEmailActivation(bundle: Bundle) {
        navigateToWithResult(EmailActivationActivity::class.java,
            bundle,
            Constant.REGISTERATION_CYCLE_ENDED
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result from an activation screen started with this request code ends registration
        // here: the same code is passed back as this screen's result and the screen closes.
        if (requestCode == Constant.REGISTERATION_CYCLE_ENDED) {
            setResult(Constant.REGISTERATION_CYCLE_ENDED)
            finish()
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            registerBtn -> {
                this@RegisterActivity.hideKeyboard()
                // The password is read only at click time and written into the shared request, so
                // the silent login later reuses it.
                userPassword = passwordEt.text.toString()
                registerRequest?.password = userPassword
                registerRequest?.let { register(it) }
            }

            else -> super.onClick(v)
        }
    }

    override fun onLoginSuccess(loginResponse: LoginResponse) {
        navigateTo(MainActivity::class.java, true)
    }

    override fun onLoginFailure() {
        // Restarts this screen with its original bundle, closing the current instance, and then
        // logs the failure event.
        navigateToWithFinish(RegisterActivity::class.java, bundle ?: Bundle())
        AnalyticsUtils.addEventToAnalytics(
            firebaseAnalytics = FirebaseAnalytics.getInstance(this),
            methodValue = FirebaseAnalyticsMethodValue.LOG_IN_FAILED.value,
            eventKey = FirebaseAnalyticsEventKey.EVENT_LOGIN_FAILURE.key
        )
    }

    override fun getContentLayout(): Int = R.layout.activity_register
}
