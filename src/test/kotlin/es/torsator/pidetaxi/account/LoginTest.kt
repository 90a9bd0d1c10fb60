/*
 * Drives LoginActivity through email login, its error dialogs and the Google and Facebook
 * hand-offs, against the accounts that StandIn and Store serve. logIn opens the screen, fills both
 * fields and taps the button. Each test then reads the outcome with Screens.next() for the started
 * screen or Screens.dialogText() for the shown message. The Facebook tests use reflection to take
 * the login callback the app registered and the Graph request it sends, and they answer both the
 * way the SDK would.
 */
package es.torsator.pidetaxi.account

import android.app.Activity
import android.content.Intent
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.screens.activation.sms.SMSActivationActivity
import es.torsator.pidetaxi.screens.login.LoginActivity
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.register.emailactivity.EmailActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.server.Store
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.actvity_email.emailEt as signUpEmailEt
import kotlinx.android.synthetic.main.actvity_email.nextBtn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookSdk
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphRequestBatch
import com.facebook.GraphResponse
import com.facebook.internal.CallbackManagerImpl
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.LoginResult
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() = StandIn.start()

    @After
    fun tearDown() = StandIn.stop()

    /**
     * Returns the screen so the caller can read its strings or fields afterwards. It does not wait
     * for anything itself.
     */
    private fun logIn(email: String, password: String): LoginActivity {
        val login = Screens.open(LoginActivity::class.java)
        login.emailEt.setText(email)
        login.passwordEt.setText(password)
        login.loginBtn.performClick()
        return login
    }

    @Test
    fun goodCredentialsStoreTheLoginAndLanguageAndOpenTheMainScreen() {
        val login = Screens.open(LoginActivity::class.java)
        login.emailEt.setText("demo@pidetaxi")
        login.passwordEt.setText(StandIn.PASSWORD)
        // The app does not accept "demo@pidetaxi" as an email. The button therefore stays disabled
        // and the email field shows an error, even with a password filled in.
        assertFalse(login.loginBtn.isEnabled)
        assertNotNull(login.emailTil.error)

        login.emailEt.setText(StandIn.EMAIL)
        assertTrue(login.loginBtn.isEnabled)
        login.loginBtn.performClick()

        assertEquals(MainActivity::class.java.name, Screens.next().component!!.className)
        // Both the login data and the language are stored: the test expects user id u1 and
        // language es from StandIn's account.
        assertEquals("u1", LocalStorage.getLoginData()!!.userId)
        assertEquals("es", LocalStorage.getUserLang())
    }

    @Test
    fun aWrongPasswordShowsTheInvalidCredentialsError() {
        val login = logIn(StandIn.EMAIL, "Wrong1234")
        assertEquals(login.getString(R.string.error_invalid_credentials), Screens.dialogText())
        assertNull(LocalStorage.getLoginData())
    }

    @Test
    fun anAccountNotYetActivatedOpensTheActivationScreenItsErrorNames() {
        // This account is added straight to Store and is not activated. Logging in with it must
        // lead to SMS activation, with the email carried in the "bundle" extra.
        Store.addAccount("u9", "Pass1234", JsonObject().apply {
            addProperty("email", "new@pidetaxi.test"); addProperty("countryCode", "34"); addProperty("mobileNumber", "600999888")
        })
        logIn("new@pidetaxi.test", "Pass1234")

        val next = Screens.next()
        assertEquals(SMSActivationActivity::class.java.name, next.component!!.className)
        assertEquals("new@pidetaxi.test", next.getBundleExtra("bundle")!!.getString("email"))
    }

    @Test
    fun aVersionThatMustUpdateShowsTheUpdateDialog() {
        // Raising latestAppVersion in the seeded app settings makes login fail with the error that
        // BusinessError maps from 4111. No login is stored.
        Store.seed.getAsJsonObject("appSettings").addProperty("latestAppVersion", "99.0")
        val login = logIn(StandIn.EMAIL, StandIn.PASSWORD)
        assertEquals(login.getString(BusinessError.getErrorMessage(4111)), Screens.dialogText())
        assertNull(LocalStorage.getLoginData())
    }

    @Test
    fun googleSignInAnswerOpensSignUpWithItsEmail() {
        val login = Screens.open(LoginActivity::class.java)
        login.ivGooglePlus.performClick()
        // The Google button starts the sign-in activity for a result. The test expects request
        // code 6 and keeps that intent so it can answer it later.
        val signIn = shadowOf(login).nextStartedActivityForResult
        assertEquals(6, signIn.requestCode)
        // Drains the other started intents, so that Screens.next() afterwards returns the screen
        // opened in response to the result.
        while (shadowOf(login.application).nextStartedActivity != null) Unit

        // The answer as Google's sign-in activity hands it back.
        val account = GoogleSignInAccount.zaa("""{"expirationTime":"4102444800","grantedScopes":[],
            "obfuscatedIdentifier":"g1","email":"google@pidetaxi.test","givenName":"Eva","familyName":"Ruiz"}""")
        // Delivers the account under the extra name googleSignInAccount with RESULT_OK, matched to
        // the intent that was started for the result.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))

        // The app must go on to EmailActivity with the Google email filled in, which leaves its
        // next button enabled.
        val email = Screens.open(Screens.next()) as EmailActivity
        assertEquals("google@pidetaxi.test", email.signUpEmailEt.text.toString())
        assertTrue(email.nextBtn.isEnabled)
    }

    @Test
    fun facebookButtonHandsOverToFacebooksLogin() {
        // The system starts the SDK's init provider with the app, as the manifest declares it.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "es.torsator.pidetaxi.FacebookInitProvider")
        val login = Screens.open(LoginActivity::class.java)
        login.ivFacebook.performClick()
        assertTrue(Screens.next().component!!.className.startsWith("com.facebook"))
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun facebooksAnswerFillsTheEmailField() {
        // Same SDK setup as in the previous test, so that FacebookSdk is ready before the button
        // is tapped.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "es.torsator.pidetaxi.FacebookInitProvider")
        val login = Screens.open(LoginActivity::class.java)
        login.ivFacebook.performClick()
        // Reads a private field by reflection. The !! makes the test fail at once if the field is
        // null.
        fun field(o: Any, c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }.get(o)!!

        // The login answer, handed to the callback that the app registered as the SDK hands it.
        val manager = field(login, LoginActivity::class.java, "callbackManager")
        // The callback manager keeps its callbacks keyed by request code, and the login callback
        // sits at the code of the Login offset.
        val registered = (field(manager, CallbackManagerImpl::class.java, "callbacks") as Map<Int, Any>)[
            CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()]!!
        val callback = field(registered, registered.javaClass, "val\$callback") as FacebookCallback<LoginResult>
        val executor = FacebookSdk.getExecutor()
        var sent: Runnable? = null
        // Swaps the executor for one that only keeps the runnable, so the Graph request that the
        // callback starts is captured instead of run. The finally block restores the SDK's
        // executor for later tests.
        FacebookSdk.setExecutor { sent = it }
        try {
            callback.onSuccess(LoginResult(AccessToken("t", FacebookSdk.getApplicationId(), "fb1", null, null, null, null, null, null, null),
                setOf("email"), emptySet()))
        } finally { FacebookSdk.setExecutor(executor) }

        // The Graph "me" request that the app sent, answered with name and e-mail as Facebook answers it.
        val task = field(sent!!, sent!!.javaClass, "this\$0") as GraphRequestAsyncTask
        // getRequests is called reflectively to get the batch; the app's "me" request is its first
        // entry.
        val request = (GraphRequestAsyncTask::class.java.getDeclaredMethod("getRequests").apply { isAccessible = true }
            .invoke(task) as GraphRequestBatch)[0]
        // The app must ask for exactly the name and email fields.
        assertEquals("name,email", request.parameters.getString("fields"))
        val me = JSONObject("""{"name":"Eva Ruiz","email":"facebook@pidetaxi.test"}""")
        // Calling the request's own callback with a GraphResponse built here delivers the reply
        // without any network.
        request.callback.onCompleted(GraphResponse(request, null, me.toString(), me))
        assertEquals("facebook@pidetaxi.test", login.emailEt.text.toString())
        // The email arrives filled in and valid, so the field shows no error.
        assertNull(login.emailTil.error)
    }
}
