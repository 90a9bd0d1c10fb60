/*
 * Runs the login screen: it validates the email and password fields, sends the credentials to the
 * presenter, and reacts to the presenter's callbacks by navigating, logging analytics, opening
 * account activation or prompting a store update. Facebook sign-in only fills the email field from
 * the Graph response, while Google sign-in launches an intent whose result returns through
 * onActivityResult and opens registration with the account. onActivityResult must forward every
 * result to the Facebook callback manager for that path to complete. lastLoginRequest is shared
 * between login and onLoginTryAgain so that a retry resends the same credentials.
 */
package es.torsator.pidetaxi.screens.login

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.enums.ActivationMethod
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.register.emailactivity.EmailActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.PermissionsUtils
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.isValidEmail
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_login.*
import java.util.Arrays

class LoginActivity : BaseActivity<LoginContract.View, LoginPresenter>(), LoginContract.View {

    /**
     * Receives results that onActivityResult forwards; the Facebook callback registered in
     * facebookLoginCallback only fires through it.
     */
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * Assigned in initGooglePlusLogin during initViews, so signInUsingGooglePlus depends on
     * onCreate having run first.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private var googleSignInAccount: GoogleSignInAccount? = null
    /**
     * Overwritten on every login call, so a retry always uses the most recent credentials.
     */
    private var lastLoginRequest: LoginRequest? = null

    /**
     * Both flags start false, so the login button stays disabled until each field's watcher has
     * reported valid text.
     */
    private var isValidEmail: Boolean = false
    private var isValidPassword: Boolean = false

    override var mPresenter: LoginPresenter = LoginPresenter()
    override var toolbarType: ToolbarType = ToolbarType.NONE
    override fun getContentLayout() = R.layout.activity_login

    /**
     * The permission request and view wiring come first; the presenter then fetches app settings,
     * which come back through onGettingAppSettingsSuccess or onVersionError.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPhonePermission()
        initViews()
        mPresenter.getAppSettings()
    }

    private fun initViews() {
        loginBtn.setOnClickListener(this)
        forgotPasswordTv.setOnClickListener(this)
        signUpForAccountTv.setOnClickListener(this)
        ivFacebook.setOnClickListener(this)
        // The Google button is hidden, yet its click listener and sign-in client are still set up.
        ivGooglePlus.gone()
        ivGooglePlus.setOnClickListener(this)
        loginBtn.disable()

        initGooglePlusLogin()

        emailEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                // Clearing the error first and setting it again only for invalid text keeps the
                // message in step with the current contents.
                emailTil.error = null
                isValidEmail = text.isValidEmail
                if (!isValidEmail)
                    emailTil.error = getString(R.string.error_invalid_email)
                isValidInput()
            }
        })

        passwordEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                // Any non-empty password counts as valid; its length and content are not checked.
                isValidPassword = text.isNotEmpty()
                isValidInput()
            }
        })
    }

    /**
     * Runs after each change to either field; the button is enabled only while both flags are
     * true.
     */
    private fun isValidInput() {
        if (isValidEmail && isValidPassword) {
            loginBtn.enable()
        } else {
            loginBtn.disable()
        }
    }

    /**
     * Every credential submission goes through here, so the retry path always has a stored
     * request.
     */
    fun login(loginRequest: LoginRequest) {
        lastLoginRequest = loginRequest
        mPresenter.login(loginRequest)
    }

    /**
     * Needs an earlier call to login, because lastLoginRequest starts as null.
     */
    override fun onLoginTryAgain() {
        login(lastLoginRequest!!)
    }

    /**
     * The response body is not read; a successful login only moves on to MainActivity.
     */
    override fun onLoginSuccess(loginResponse: LoginResponse) {
        navigateTo(MainActivity::class.java, true)
    }

    /**
     * Only records an analytics event; this method shows nothing to the user.
     */
    override fun onLoginFailure() {
        AnalyticsUtils.addEventToAnalytics(
            FirebaseAnalytics.getInstance(this@LoginActivity),
            FirebaseAnalyticsMethodValue.LOG_IN_FAILED.value,
            FirebaseAnalyticsEventKey.EVENT_LOGIN_FAILURE.key
        )
    }

    override fun onAccountNotActivated(email: String, applicationActivationMethod: String?) {
        val bundle = Bundle()
        bundle.putString("email", email)
        // The value stored under the "sendVerifyMethod" key is the key string itself.
        bundle.putString("sendVerifyMethod", "sendVerifyMethod")

        // A null method equals neither value, so it also reaches the final e-mail branch.
        if (applicationActivationMethod == ActivationMethod.SMS.value) {
            openSMSActivation(bundle)
        } else if (applicationActivationMethod == ActivationMethod.EMAIL.value) {
            openEmailActivation(bundle)
        } else {
            // Any other activation method falls back to e-mail activation
            openEmailActivation(bundle)
        }
    }

    /**
     * Results are handed to the Facebook manager first, whatever their request code; the Google
     * result is parsed only when the code matches RC_SIGN_IN.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constant.RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    override fun onClick(view: View?) {
        // Views are matched by identity; any view not listed here goes to the base class handler.
        when (view) {
            loginBtn -> {
                this.hideKeyboard()
                login(
                    LoginRequest(
                        emailEt.text.toString(),
                        passwordEt.text.toString()
                    )
                )
                // The event is logged right after the login request is dispatched, whatever the
                // outcome.
                AnalyticsUtils.addEventToAnalytics(
                    FirebaseAnalytics.getInstance(this@LoginActivity),
                    FirebaseAnalyticsMethodValue.LOG_IN_CLICKED.value,
                    "login"
                )
            }
            forgotPasswordTv -> openResetPassword()
            signUpForAccountTv -> navigateTo(EmailActivity::class.java)
            ivFacebook -> facebookLoginCallback()
            ivGooglePlus -> signInUsingGooglePlus()
            else -> super.onClick(view)
        }
    }

    /**
     * If no Google account has been stored, EmailActivity opens with an empty bundle.
     */
    private fun openRegistrationWithGoogleAccount() {
        val bundle = Bundle()

        googleSignInAccount?.let { googleAccount -> bundle.putParcelable("googleAccount", googleAccount) }
        navigateTo(EmailActivity::class.java, bundle)
    }

    private fun requestPhonePermission() {
        PermissionsUtils.requestPermission(this, READ_PHONE_STATE, 1)
    }

    private fun facebookLoginCallback() {
        // The callback is registered after login starts; this still works because the result is
        // only delivered later, through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"))
        LoginManager.getInstance().registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // Uses the new access token to ask the Graph API for name and email. Only the
                    // email is used: writing it into emailEt fires the email watcher, which
                    // validates it.
                    val request = GraphRequest.newMeRequest(loginResult.accessToken
                    ) { jsonObject, response ->
                        Log.v("LoginActivity", response.toString())
                        emailEt.setText(jsonObject.getString("email"))
                    }

                    val parameters = Bundle()
                    parameters.putString("fields", "name,email")
                    request.parameters = parameters
                    request.executeAsync()
                }

                override fun onCancel() {
                }

                override fun onError(exception: FacebookException) {
                    exception.printStackTrace()
                    Log.e("ERROR_FB", Unit.toString())
                }
            })
    }

    private fun initGooglePlusLogin() {
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    private fun signInUsingGooglePlus() {
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, Constant.RC_SIGN_IN)
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in fails; in that case only a warning is
            // logged and no account is stored.
            val account = completedTask.getResult(ApiException::class.java)
            googleSignInAccount = account
            openRegistrationWithGoogleAccount()
        } catch (e: ApiException) {
            Log.w("Sign-in", "signInResult:failed code=" + e.statusCode)
        }
    }

    /**
     * Turns the resource id into text (null stays null) and delegates to the String overload.
     */
    override fun onVersionError(error: Int?) = onVersionError(error?.let { getString(error) })
    override fun onGettingAppSettingsSuccess(appSettingsResponse: AppSettingsResponse) {
        // Persists the fetched settings through LocalStorage; nothing else on this screen reads
        // them.
        LocalStorage.saveAppSettings(appSettingsResponse)
    }
    override fun onVersionError(error: String?) {
        // On confirm, opens the store listing through the market URI, falls back to the web URL if
        // no app handles it, and then closes this screen.
        val listenerUpdate = object : ConfirmationDialogListener {
            override fun onClick() {
                val appPackageName = this@LoginActivity.packageName
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (e: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
                this@LoginActivity.hideKeyboard()
                finish()
            }
        }
        // error.toString() turns a null message into the text "null".
        showDialogWithAction(error.toString(), listenerUpdate)
    }
}
