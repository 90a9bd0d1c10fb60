/*
 * Walks sign-up from EmailActivity through RegistrationInfoActivity, CountriesActivity and
 * RegisterActivity to activation. Along the way it checks the error dialogs and the activation
 * screens. Each step opens the intent the previous screen started, via
 * Screens.open(Screens.next()), so extras pass between screens exactly as the app sets them.
 * Accounts are read or created in Store, where the tests take activation codes and check the
 * active flag. The tests expect the country code to decide where registration goes: SMS for 34,
 * email activation for 351 and MainActivity for 44.
 */
package es.torsator.pidetaxi.account

import android.app.Activity
import android.os.Bundle
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.screens.activation.email.EmailActivationActivity
import es.torsator.pidetaxi.screens.activation.sms.SMSActivationActivity
import es.torsator.pidetaxi.screens.login.LoginActivity
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.register.RegisterActivity
import es.torsator.pidetaxi.screens.register.countries.CountriesActivity
import es.torsator.pidetaxi.screens.register.emailactivity.EmailActivity
import es.torsator.pidetaxi.screens.register.registrationinfo.RegistrationInfoActivity
import es.torsator.pidetaxi.entities.RegisterRequest
import es.torsator.pidetaxi.stubs.server.Store
import es.torsator.pidetaxi.stubs.server.str
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_countries.*
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.android.synthetic.main.activity_registration_info.*
import kotlinx.android.synthetic.main.activity_smsactivation.*
import kotlinx.android.synthetic.main.actvity_email.emailEt
import kotlinx.android.synthetic.main.actvity_email.nextBtn as emailNextBtn
import kotlinx.android.synthetic.main.item_country.view.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private val newEmail = "nuevo@pidetaxi.test"

    @Before
    fun setUp() = StandIn.start()

    @After
    fun tearDown() = StandIn.stop()

    @Test
    fun aNewUserSignsUpWithACountryFromTheListAndActivatesAsItsCountrySays() {
        val email = Screens.open(EmailActivity::class.java)
        email.emailEt.setText(newEmail)
        email.emailNextBtn.performClick()

        // Opens the screen the email step started, carrying the extras the app put on its intent.
        val info = Screens.open(Screens.next()) as RegistrationInfoActivity
        info.firstNameEt.setText("Eva")
        info.lastNameEt.setText("Ruiz")
        info.countryCodeTv.performClick()
        val pick = Screens.next()
        val countries = Screens.open(pick) as CountriesActivity
        // Typing "spa" filters the list down to a single row, Spain.
        countries.searchEt.setText("spa")
        val adapter = countries.countriesRv.adapter!!
        // Builds a row with view type 0 and binds it at position 0, the only match after the
        // filter.
        val row = adapter.createViewHolder(countries.countriesRv, 0).also { adapter.bindViewHolder(it, 0) }
        assertEquals(1, adapter.itemCount)
        assertEquals("Spain", row.itemView.countryNameTv.text.toString())
        row.itemView.performClick()
        // Picking a row finishes the picker. Its result is handed back to the info screen with
        // receiveResult, using the intent that started the picker.
        assertTrue(countries.isFinishing)
        shadowOf(info).receiveResult(pick, shadowOf(countries).resultCode, shadowOf(countries).resultIntent)
        assertEquals("34", info.countryCodeTv.text.toString())
        info.mobileNumberEt.setText("600555444")
        info.nextBtn.performClick()

        val register = Screens.open(Screens.next()) as RegisterActivity
        register.passwordEt.setText("Secreto99")
        register.cbAgree.isChecked = true
        register.registerBtn.performClick()

        // A number with country code 34 leads to SMS activation, and Store now holds the account
        // with the entered fields.
        val sms = Screens.open(Screens.next()) as SMSActivationActivity
        val account = Store.accountByEmail(newEmail)!!
        assertEquals("Eva", account.user.str("firstName"))
        assertEquals("34", account.user.str("countryCode"))
        // Entering the code Store generated activates the account and returns the user to login.
        sms.otpView.setText(account.activationCode)

        assertEquals(LoginActivity::class.java.name, Screens.next().component!!.className)
        assertTrue(account.active)

        // by e-mail from Portugal; from elsewhere active at once and signed in
        for ((country, screen) in listOf("351" to EmailActivationActivity::class.java, "44" to MainActivity::class.java)) {
            // Each further account starts at RegisterActivity with a ready RegisterRequest in the
            // "bundle" extra. Each has its own email so it does not clash with earlier accounts.
            val other = Screens.open(RegisterActivity::class.java, Bundle().apply { putParcelable("registerRequest", RegisterRequest().apply {
                this.email = "$country@pidetaxi.test"; firstName = "Eva"; lastName = "Ruiz"; countryCode = country; mobileNumber = "600555444" }) })
            other.passwordEt.setText("Secreto99")
            other.cbAgree.isChecked = true
            other.registerBtn.performClick()
            assertEquals(screen.name, Screens.next().component!!.className)
        }
    }

    @Test
    fun signUpStopsAtAnExistingUserAShortNameOrAWeakPassword() {
        val email = Screens.open(EmailActivity::class.java)
        email.emailEt.setText(StandIn.EMAIL)
        email.emailNextBtn.performClick()
        // An email that already has an account is stopped at the first step.
        assertEquals(email.getString(R.string.msg_user_exists_you_can), Screens.dialogText())

        val info = Screens.open(RegistrationInfoActivity::class.java, Bundle().apply { putString("email", newEmail) })
        info.mobileNumberEt.setText("600555444")
        info.nextBtn.performClick()
        // With no first or last name, the info step refuses to go on.
        assertEquals(info.getString(R.string.error_invalid_registration_info), Screens.dialogText())

        val register = Screens.open(RegisterActivity::class.java,
            Bundle().apply { putParcelable("registerRequest", RegisterRequest().apply { this.email = newEmail }) })
        register.cbAgree.isChecked = true
        // With the box checked, "secreto99" keeps the button disabled while "Secreto99" enables
        // it.
        register.passwordEt.setText("secreto99")
        assertFalse(register.registerBtn.isEnabled)
        register.passwordEt.setText("Secreto99")
        assertTrue(register.registerBtn.isEnabled)
    }

    /**
     * Adds an inactive account u9 whose activation code is fixed at 1234, so the tests can tell
     * when a resend replaces it.
     */
    private fun inactiveUser(country: String) = Store.addAccount("u9", "Pass1234", JsonObject().apply {
        addProperty("email", newEmail); addProperty("countryCode", country); addProperty("mobileNumber", "600555444")
    }).also { it.activationCode = "1234" }

    @Test
    fun aWrongSmsCodeIsRefusedAndResendSendsANewOne() {
        val account = inactiveUser("34")
        val sms = Screens.open(SMSActivationActivity::class.java, Bundle().apply { putString("email", newEmail) })
        sms.otpView.setText("9999")
        // A wrong code shows the invalid-code message and the account stays inactive.
        assertEquals(sms.getString(R.string.error_invalid_activation_code), Screens.dialogText())
        assertFalse(account.active)

        sms.resendBtn.performClick()
        assertEquals(sms.getString(R.string.msg_activation_sms_sent), Screens.dialogText())
        // Resending replaces the stored code.
        assertNotEquals("1234", account.activationCode)
    }

    @Test
    fun emailActivationResendsTheCodeAndGoesBackToLogin() {
        val account = inactiveUser("351")
        val screen = Screens.open(EmailActivationActivity::class.java, Bundle().apply { putString("email", newEmail) })
        screen.findViewById<android.view.View>(R.id.resendBtn).performClick()
        assertEquals(screen.getString(R.string.msg_activation_code_sent_by_email), Screens.dialogText())
        assertNotEquals("1234", account.activationCode)

        // The go-to-login link leads back to LoginActivity.
        screen.findViewById<android.view.View>(R.id.goToLoginTv).performClick()
        assertEquals(LoginActivity::class.java.name, Screens.next().component!!.className)
    }
}
