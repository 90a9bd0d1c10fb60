/*
 * Tests the profile, edit-profile and settings screens for a signed-in user: what each shows, what
 * saving writes to LocalStorage and to Store, and how logging out or a refused session ends the
 * session. The server getter reads the user JSON that Store keeps for StandIn's account. The type
 * extension sets an EditText's text by view id on EditProfileActivity.
 */
package es.torsator.pidetaxi.account

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.screens.changepassword.ChangePasswordActivity
import es.torsator.pidetaxi.screens.profile.ProfileActivity
import es.torsator.pidetaxi.screens.profile.editprofile.EditProfileActivity
import es.torsator.pidetaxi.screens.profile.editprofile.languages.LanguagesBottomSheet
import es.torsator.pidetaxi.screens.settings.SettingsActivity
import es.torsator.pidetaxi.screens.splash.SplashActivity
import es.torsator.pidetaxi.screens.taxprofile.listing.TaxProfileListActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.server.Store
import es.torsator.pidetaxi.stubs.server.str
import kotlinx.android.synthetic.main.activity_settings.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
    @Before
    fun setUp() {
        StandIn.start()
        StandIn.signIn()
    }

    @After
    fun tearDown() = StandIn.stop()

    /**
     * This is a getter rather than a stored value, so each read looks the account up again and
     * sees what the last request left in Store.
     */
    private val server get() = Store.accountByEmail(StandIn.EMAIL)!!.user

    private fun EditProfileActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun theProfileShowsTheUserAndEditingSavesIt() {
        val profile = Screens.open(ProfileActivity::class.java)
        assertEquals("Ana", profile.findViewById<TextView>(R.id.fnTv).text.toString())
        // The mobile number is shown as a plus sign, the country code, a space and the number. For
        // example, code 34 and number 600111222 give "+34 600111222".
        assertEquals("+34 600111222", profile.findViewById<TextView>(R.id.mobileTv).text.toString())

        val edit = Screens.open(EditProfileActivity::class.java)
        edit.type(R.id.firstNameEt, "Anabel")
        edit.type(R.id.mobileNumberEt, "600333444")
        edit.findViewById<TextView>(R.id.saveBtn).performClick()
        // Saving ends by finishing the screen. Waiting for isFinishing means the request has been
        // answered before storage is checked.
        StandIn.waitFor { edit.isFinishing }
        assertEquals("Anabel", LocalStorage.getUser()!!.firstName)
        assertEquals("600333444", LocalStorage.getUser()!!.mobileNumber)
        assertEquals("Anabel", server.str("firstName"))
    }

    @Test
    fun aLanguageChangeIsSavedWithTheOtherEditsAndRestartsTheApp() {
        val edit = Screens.open(EditProfileActivity::class.java)
        edit.type(R.id.firstNameEt, "Anabel")
        edit.type(R.id.mobileNumberEt, "600333444")
        edit.findViewById<android.view.View>(R.id.languageContainer).performClick()
        // Runs the work posted by the click, so the bottom sheet is added and can be found under
        // its class name as the tag.
        ShadowLooper.idleMainLooper()
        val sheet = edit.supportFragmentManager.findFragmentByTag(LanguagesBottomSheet::class.java.name)!!
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rvLanguages)
        val adapter = list.adapter!!
        // Rows are created and bound directly through the adapter rather than read from the list's
        // children. The chosen row is the one whose label is the English string.
        val english = (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }
        }.first { it.itemView.findViewById<TextView>(R.id.tvLanguage).text == edit.getString(R.string.english) }
        english.itemView.performClick()
        assertEquals(edit.getString(R.string.english), edit.findViewById<TextView>(R.id.selectedLanguageTv).text.toString())

        edit.findViewById<TextView>(R.id.saveBtn).performClick()
        // Saving with a changed language shows a dialog, and its positive button leads to
        // SplashActivity.
        StandIn.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(SplashActivity::class.java.name, Screens.next().component!!.className)
        // The language is now en in the stored user, in the app language and on the server. The
        // other edits were saved along with it.
        assertEquals("en", LocalStorage.getUser()!!.lang)
        assertEquals("Anabel", LocalStorage.getUser()!!.firstName)
        assertEquals("600333444", LocalStorage.getUser()!!.mobileNumber)
        assertEquals("en", LocalStorage.getUserLang())
        assertEquals("en", server.str("lang"))
    }

    @Test
    fun aNameWithDigitsIsNotSent() {
        val edit = Screens.open(EditProfileActivity::class.java)
        // A first name containing a digit is not sent. The screen stays open and Store keeps
        // "Ana".
        edit.type(R.id.firstNameEt, "Ana2")
        edit.findViewById<TextView>(R.id.saveBtn).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(edit.isFinishing)
        assertEquals("Ana", server.str("firstName"))
    }

    @Test
    fun settingsShowTheUserAndOpenEachEntry() {
        val settings = Screens.open(SettingsActivity::class.java)
        assertEquals("Ana Garcia", settings.fullNameTv.text.toString())
        assertEquals(StandIn.EMAIL, settings.emailTv.text.toString())
        // Maps each entry view to the activity a tap on it must start.
        mapOf(settings.profileLayout to ProfileActivity::class.java, settings.billingDataTv to TaxProfileListActivity::class.java,
            settings.changePasswordTv to ChangePasswordActivity::class.java).forEach { (entry, screen) ->
            entry.performClick()
            assertEquals(screen.name, Screens.next().component!!.className)
        }
    }

    @Test
    fun logOutFromSettingsClearsTheSessionAndGoesBackToTheStart() {
        val settings = Screens.open(SettingsActivity::class.java)
        settings.logoutTv.performClick()
        assertEquals(SplashActivity::class.java.name, Screens.next().component!!.className)
        assertNull(LocalStorage.getLoginData())
        // Logging out also empties Store's access tokens.
        assertTrue(Store.accessTokens.isEmpty())
    }

    @Test
    fun aRefusedSessionLogsOutOfflineWithTheSessionInvalidatedDialog() {
        // With no access tokens in Store, the next request, here the profile save, is refused as
        // an invalid session.
        Store.accessTokens.clear()
        val edit = Screens.open(EditProfileActivity::class.java)
        edit.findViewById<TextView>(R.id.saveBtn).performClick()
        val expected = edit.getString(R.string.label_error_session_invalidated)
        // Looks through every dialog shown so far, not only the latest one, for a showing dialog
        // with the session-invalidated message.
        StandIn.waitFor {
            ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == expected }
        }
        assertNull(LocalStorage.getLoginData())
    }
}
