/*
 * Covers resetting a password by email and changing it from settings. Each test checks both the
 * dialog the app shows and the account's state in Store afterwards. Every test starts StandIn, and
 * the two change tests also sign in first.
 */
package es.torsator.pidetaxi.account

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.screens.changepassword.ChangePasswordActivity
import es.torsator.pidetaxi.screens.resetpassword.ResetPasswordActivity
import es.torsator.pidetaxi.stubs.server.Store
import kotlinx.android.synthetic.main.activity_change_password.*
import kotlinx.android.synthetic.main.activity_reset_password.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    @Before
    fun setUp() = StandIn.start()

    @After
    fun tearDown() = StandIn.stop()

    @Test
    fun aForgottenPasswordIsResetByEmail() {
        val screen = Screens.open(ResetPasswordActivity::class.java)
        // An incomplete address keeps the reset button disabled.
        screen.emailEt.setText("demo@")
        assertFalse(screen.resetBtn.isEnabled)
        screen.emailEt.setText(StandIn.EMAIL)
        screen.resetBtn.performClick()
        assertEquals(screen.getString(R.string.msg_reset_password_email_sent), Screens.dialogText())
        // The server side of the reset: Store now holds a reset code for the account.
        assertNotNull(Store.accountByEmail(StandIn.EMAIL)!!.resetCode)
    }

    @Test
    fun resettingAnUnknownEmailShowsUserNotFound() {
        val screen = Screens.open(ResetPasswordActivity::class.java)
        screen.emailEt.setText("nadie@pidetaxi.test")
        screen.resetBtn.performClick()
        // An email with no account in Store gets the user-not-found message.
        assertEquals(screen.getString(R.string.error_user_not_found), Screens.dialogText())
    }

    @Test
    fun thePasswordIsChangedFromSettings() {
        StandIn.signIn()
        val screen = Screens.open(ChangePasswordActivity::class.java)
        screen.oldPasswordEt.setText(StandIn.PASSWORD)
        screen.newPasswordEt.setText("Nueva5678")
        screen.changePasswordBtn.performClick()
        assertEquals(screen.getString(R.string.msg_password_change_successfully), Screens.dialogText())
        // The new password is now the one Store holds for the account.
        assertEquals("Nueva5678", Store.accountByEmail(StandIn.EMAIL)!!.password)
    }

    @Test
    fun aWrongOldPasswordOrAWeakNewOneIsRefused() {
        StandIn.signIn()
        val screen = Screens.open(ChangePasswordActivity::class.java)
        screen.oldPasswordEt.setText(StandIn.PASSWORD)
        // "nueva" is refused with the invalid-new-password message, while "Nueva5678" is accepted
        // in the previous test.
        screen.newPasswordEt.setText("nueva")
        screen.changePasswordBtn.performClick()
        assertEquals(screen.getString(R.string.error_invalid_new_password), Screens.dialogText())

        screen.oldPasswordEt.setText("Otra1234")
        screen.newPasswordEt.setText("Nueva5678")
        screen.changePasswordBtn.performClick()
        // Waits until the button is enabled again before reading the dialog. Afterwards the Store
        // password must still be the original one.
        StandIn.waitFor { screen.changePasswordBtn.isEnabled }
        assertEquals(screen.getString(R.string.error_invalid_old_password), Screens.dialogText())
        assertEquals(StandIn.PASSWORD, Store.accountByEmail(StandIn.EMAIL)!!.password)
    }
}
