/*
 * Tests the activation of subscriber accounts, the subscriber rules dialog and the trip
 * configuration screen against the stub backend. State for user u1 is seeded in the stub Store
 * before StandIn.signIn, so the signed-in user's data reflects it. Activation runs from the
 * continue click, through the accounts bottom sheet and the info screen where the PIN is typed, to
 * a success dialog, result code 1011 and the account in the stored user's subscriberData. An
 * unknown e-mail first goes through verification with the code read from the Store's linkToken.
 * Robolectric does not run started activities, so their results are fed back with receiveResult.
 */
package es.torsator.pidetaxi.payments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.payments.Ui.row
import es.torsator.pidetaxi.screens.subscriber.account_info.SubscriberAccountInfoActivity
import es.torsator.pidetaxi.screens.subscriber.accounts.SubscriberAccountsBottomSheet
import es.torsator.pidetaxi.screens.subscriber.activate.ActivateSubscriberAccountActivity
import es.torsator.pidetaxi.screens.subscriber.subscriber_configurations.SubscriberConfigurationsActivity
import es.torsator.pidetaxi.screens.subscriber.subscriber_email.SubscriberEmailActivity
import es.torsator.pidetaxi.screens.subscriber.subscriber_email.verify.SubscriberEmailVerificationActivity
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesDialog
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.cost_center.CostCenterBottomSheet
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.server.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Activating subscriber (corporate) accounts, the subscriber rules dialog and the trip configuration screen. */
@RunWith(RobolectricTestRunner::class)
class SubscriberTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandIn.start()

    @After
    fun tearDown() = StandIn.stop()

    /**
     * With no e-mail given, the field keeps what the screen prefilled, which is the stored user's
     * e-mail.
     */
    private fun start(email: String? = null): ActivateSubscriberAccountActivity {
        val screen = Robolectric.buildActivity(ActivateSubscriberAccountActivity::class.java).setup().get()
        email?.let { screen.findViewById<EditText>(R.id.etSubscriberEmail).setText(it) }
        screen.findViewById<View>(R.id.continueBtn).performClick()
        return screen
    }

    /** Picks the only account of the sheet and enters [pin] on the screen that it opens. */
    private fun pick(screen: ActivateSubscriberAccountActivity, company: String, pin: String): SubscriberAccountInfoActivity {
        var sheet: SubscriberAccountsBottomSheet? = null
        // The sheet appears asynchronously under its class name as tag; the loop waits until it is
        // attached and has a view.
        StandIn.waitFor { (screen.supportFragmentManager.findFragmentByTag(SubscriberAccountsBottomSheet::class.java.name) as? SubscriberAccountsBottomSheet)?.also { sheet = it }?.view != null }
        val list = sheet!!.requireView().findViewById<RecyclerView>(R.id.rvSubscriberAccounts)
        // Exactly one account is expected, and clicking its row starts the info screen returned by
        // Ui.next.
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.row(0)
        assertEquals(company, row.findViewById<TextView>(R.id.tvSubscriberName).text.toString())
        row.performClick()
        return Ui.next(SubscriberAccountInfoActivity::class.java).also {
            it.findViewById<EditText>(R.id.etPin).setText(pin)
            it.findViewById<View>(R.id.continueBtn).performClick()
        }
    }

    /**
     * A successful activation shows the success dialog, ends the info screen with 1011 and adds
     * the account's subscriberId to the stored user.
     */
    private fun activated(info: SubscriberAccountInfoActivity, subscriberId: String) {
        Ui.answer(ctx.getString(R.string.msg_subscriber_account_activated_successfully))
        assertEquals(1011, shadowOf(info).resultCode)
        assertTrue(LocalStorage.getUser()!!.subscriberData!!.any { it.subscriberId == subscriberId })
    }

    @Test
    fun aKnownEmailListsItsUnactivatedAccounts() {
        // Marking s1 active before signing in leaves one unactivated account for the stored
        // e-mail, listed under Taxi Puerto.
        Store.account("u1").activeSubscriberIds += "s1"
        StandIn.signIn()
        val screen = start() // the stored user's e-mail, prefilled
        activated(pick(screen, "Taxi Puerto", "2468"), "ACME-002")
        // Feeding 1011 back to the first screen makes it finish.
        shadowOf(screen).receiveResult(Intent(screen, SubscriberAccountInfoActivity::class.java), 1011, null)
        assertTrue(screen.isFinishing)

        // A second start finds every account active and only shows the all-activated dialog.
        start() // nothing left to activate
        Ui.answer(ctx.getString(R.string.all_subscriber_accounts_are_activated))
    }

    @Test
    fun anUnknownEmailIsLinkedWithTheCodeSentToIt() {
        StandIn.signIn()
        // the e-mail screen sends it to the same verification, and goes on to the accounts once it is verified
        val emailScreen = Robolectric.buildActivity(SubscriberEmailActivity::class.java).setup().get()
        emailScreen.findViewById<EditText>(R.id.emailEt).setText("viajes@puerto.test")
        emailScreen.findViewById<View>(R.id.continueBtn).performClick()
        Ui.next(SubscriberEmailVerificationActivity::class.java)
        // A 10001 result from verification makes the e-mail screen go on to the activation screen.
        shadowOf(emailScreen).receiveResult(Intent(emailScreen, SubscriberEmailVerificationActivity::class.java), 10001, null)
        Ui.next(ActivateSubscriberAccountActivity::class.java)

        val screen = start("viajes@puerto.test")
        val verify = Ui.next(SubscriberEmailVerificationActivity::class.java)
        // Resending shows the e-mail-sent dialog; the code to type is the second half of the
        // Store's linkToken for u1.
        verify.findViewById<View>(R.id.resendTv).performClick()
        Ui.answer(ctx.getString(R.string.msg_activation_email_sent))
        verify.findViewById<EditText>(R.id.verificationCodeEt).setText(Store.account("u1").linkToken!!.second)
        verify.findViewById<View>(R.id.activateBtn).performClick()
        // Verification finishes itself with 10001 once the code is accepted.
        StandIn.waitFor { verify.isFinishing }
        assertEquals(10001, shadowOf(verify).resultCode)

        // The activation screen gets that result and then lists the accounts of the newly linked
        // e-mail.
        shadowOf(screen).receiveResult(Intent(screen, SubscriberEmailVerificationActivity::class.java), 10001, null)
        activated(pick(screen, "Taxi Puerto", "7777"), "PORT-77")
    }

    @Test
    fun anAlreadyLinkedEmailListsItsAccountsAndAWrongPinActivatesNothing() {
        // An e-mail already in linkedEmails is listed straight away, without verification.
        Store.account("u1").linkedEmails += "viajes@puerto.test"
        StandIn.signIn()
        val info = pick(start("viajes@puerto.test"), "Taxi Puerto", "0000")
        // A wrong PIN shows the incorrect-PIN dialog, keeps the info screen open and stores no
        // subscriber data.
        Ui.answer(ctx.getString(R.string.subscriber_pin_incorrect))
        assertFalse(info.isFinishing)
        assertTrue(LocalStorage.getUser()!!.subscriberData.isNullOrEmpty())
    }

    /**
     * Marks s1 active before signing in so the stored user holds exactly one subscriber account;
     * single throws on any other count.
     */
    private fun account(): SubscriberDataAccount {
        Store.account("u1").activeSubscriberIds += "s1"
        StandIn.signIn()
        return LocalStorage.getUser()!!.subscriberData!!.single()
    }

    /** Opens the cost center sheet from [change] and picks [name]. */
    private fun chooseCostCenter(host: androidx.fragment.app.FragmentActivity, change: View, name: String) {
        change.performClick()
        var sheet: CostCenterBottomSheet? = null
        StandIn.waitFor { (host.supportFragmentManager.findFragmentByTag(CostCenterBottomSheet::class.java.name) as? CostCenterBottomSheet)?.also { sheet = it }?.view != null }
        val list = sheet!!.requireView().findViewById<RecyclerView>(R.id.rvCostCenters)
        // Each row's view is itself a TextView, and the sheet must list Ventas then Marketing in
        // that order.
        val rows = (0 until list.adapter!!.itemCount).map { list.row(it) as TextView }
        assertEquals(listOf("Ventas", "Marketing"), rows.map { it.text.toString() })
        rows.first { it.text.toString() == name }.performClick()
        // Waits until the sheet is dismissed after the pick.
        StandIn.waitFor { host.supportFragmentManager.findFragmentByTag(CostCenterBottomSheet::class.java.name) == null }
    }

    @Test
    fun theRulesDialogAsksForTheAuthCodeAndACostCenter() {
        val account = account()
        val host = Robolectric.buildActivity(ActivateSubscriberAccountActivity::class.java).setup().get()
        var config: SubscriberConfig? = null
        // The same account is passed as both the subscriber info and the account.
        val dialog = SubscriberRulesDialog(host, account, account, object : SubscriberRulesDialog.SubscriberRulesDialogListener {
            override fun onSubscriberRulesFilled(subscriberConfig: SubscriberConfig) { config = subscriberConfig }
        })
        dialog.show()
        // The cost center row is shown for this account, which is why a cost center is required
        // below.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.rlCostCenter).visibility)

        // the required auth code is missing
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        Ui.answer(ctx.getString(R.string.msg_all_data_are_required))
        assertNull(config)

        dialog.findViewById<EditText>(R.id.etAuthCode).setText("AUT-9")
        chooseCostCenter(host, dialog.findViewById(R.id.tvChangeCostCenter), "Ventas")
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("AUT-9", config!!.authorizationCode)
        assertEquals("Ventas", config!!.costCenterName)
        // Choosing Ventas carries its id 101 into the config.
        assertEquals("101", config!!.costCenterId)
    }

    @Test
    fun theTripConfigurationScreenReturnsTheChosenCostCenter() {
        val account = account()
        // The account goes as JSON in both the subscriberInfo and the subscriberAccount extras,
        // inside the "bundle" extra the screen reads.
        val bundle = android.os.Bundle().apply {
            putString("companyId", account.companyId)
            putString("subscriberInfo", Gson().toJson(account))
            putString("subscriberAccount", Gson().toJson(account))
        }
        val screen = Robolectric.buildActivity(SubscriberConfigurationsActivity::class.java,
            Intent(ctx, SubscriberConfigurationsActivity::class.java).putExtra("bundle", bundle)).setup().get()
        screen.findViewById<EditText>(R.id.etAuthCode).setText("AUT-9")
        chooseCostCenter(screen, screen.findViewById(R.id.tvChangeCostCenter), "Ventas")
        screen.findViewById<View>(R.id.btnConfirm).performClick()

        // Confirming sets RESULT_OK and returns the chosen config as JSON under subscriberConfig
        // in the result's bundle.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val result = Gson().fromJson(shadowOf(screen).resultIntent.getBundleExtra("bundle")!!.getString("subscriberConfig"), SubscriberConfig::class.java)
        assertEquals("Ventas", result.costCenterName)
        assertEquals("AUT-9", result.authorizationCode)
    }
}
