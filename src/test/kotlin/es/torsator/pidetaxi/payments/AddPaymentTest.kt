/*
 * Drives the add-card and add-PayPal screens under Robolectric, with the stub backend started and
 * the user signed in before each test. Adding a card runs from the continue click, through a
 * configuration push that the backend queues and FcmStandIn.deliver hands to the app, to a dialog
 * that Ui.answer checks. The saved cards then appear in the stub Store and in the user payments
 * list. Ui.next picks up the activity the screen starts next, such as the 3-D Secure page.
 */
package es.torsator.pidetaxi.payments

import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.payments.Ui.row
import es.torsator.pidetaxi.screens.payments.creditcard.add.AddCreditCardActivity
import es.torsator.pidetaxi.screens.payments.paypal.add.AddPayPalActivity
import es.torsator.pidetaxi.screens.payments.user_payments.listing.UserPaymentsActivity
import es.torsator.pidetaxi.stubs.fcm.FcmStandIn
import es.torsator.pidetaxi.stubs.server.Pushes
import es.torsator.pidetaxi.stubs.server.Store
import es.torsator.pidetaxi.screens.securepayment.SecurePaymentActivity
import es.torsator.pidetaxi.stubs.server.obj
import es.torsator.pidetaxi.stubs.server.str
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Adding a credit card (keys, configuration push, PayTPV stand-in, save) and a PayPal account. */
@RunWith(RobolectricTestRunner::class)
class AddPaymentTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        StandIn.signIn()
    }

    @After
    fun tearDown() = StandIn.stop()

    /**
     * The expiry is typed in two steps, as keystrokes would be, and the card preview is expected
     * to show it as 12/30.
     */
    private fun fill(number: String): AddCreditCardActivity {
        val screen = Robolectric.buildActivity(AddCreditCardActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.nameEt).setText("Ana Garcia")
        screen.findViewById<EditText>(R.id.ccNumberEt).setText(number)
        screen.findViewById<EditText>(R.id.expiryDateEt).setText("12")
        screen.findViewById<EditText>(R.id.expiryDateEt).append("30")
        screen.findViewById<EditText>(R.id.cvvEt).setText("123")
        return screen
    }

    private fun AddCreditCardActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aCardIsTokenisedSavedAndListed() {
        val screen = fill("4111111111111111")
        assertEquals("12/30", screen.text(R.id.sampleCardExpiryTv))
        assertEquals("4111111111111111", screen.text(R.id.sampleCardCCNumberEt))
        assertEquals("Ana Garcia", screen.text(R.id.sampleCardNameTv))

        screen.findViewById<TextView>(R.id.continueBtn).performClick()
        // deliver returns the pushes it handed over, so calling it inside waitFor polls until the
        // configuration push has gone out.
        StandIn.waitFor { FcmStandIn.deliver("u1").isNotEmpty() } // the merchant configuration push
        Ui.answer(ctx.getString(R.string.msg_credit_card_added_successfully))
        assertTrue(screen.isFinishing)

        val list = Robolectric.buildActivity(UserPaymentsActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.creditCardsRv)
        StandIn.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals("VISA", list.row(0).findViewById<TextView>(R.id.creditCardTypeTv).text.toString())
        // Only the last three digits appear, through the format_cc string.
        assertEquals(ctx.getString(R.string.format_cc, "111"), list.row(0).findViewById<TextView>(R.id.creditCardDigits).text.toString())

        // a card whose issuer asks for 3-D Secure is saved once its challenge page is passed (the finished screen's
        // receivers gone, as on a device)
        StandIn.freshProcess()
        // This number makes the stub backend ask for 3-D Secure.
        fill("4111111111116003").findViewById<TextView>(R.id.continueBtn).performClick()
        // Waits for the configuration push in particular, not just any push.
        StandIn.waitFor { FcmStandIn.deliver("u1").any { it["topic"] == "creditCardConfiguration" } }
        val secure = Ui.next(SecurePaymentActivity::class.java)
        // Only the first card is stored while the challenge is still open.
        assertEquals(1, Store.account("u1").cards.size)
        // Fetching the challenge page's URL passes the challenge on the stub server, which then
        // queues the push that finishes the save.
        URL(shadowOf(secure.findViewById<WebView>(R.id.webViewSecurePayment)).lastLoadedUrl).readText()
        StandIn.waitFor { FcmStandIn.deliver("u1").isNotEmpty() }
        Ui.answer(ctx.getString(R.string.msg_credit_card_added_successfully))
        // The second stored card holds the last three digits of the 3-D Secure number.
        assertEquals("003", Store.account("u1").cards[1].obj("data")!!.str("cardNumberLastThreeDigits"))
    }

    @Test
    fun aMistypedNumberOrAFailedConfigurationAddsNoCard() {
        // The number differs from the accepted one only in its last digit, and tokenising it fails
        // with the error dialog.
        val screen = fill("4111111111111112")
        screen.findViewById<TextView>(R.id.continueBtn).performClick()
        Ui.answer(ctx.getString(R.string.error_add_credit_card_ptpv))

        // the backend announces that the card configuration failed
        Pushes.queue("u1", "creditCardConfiguration", false)
        // Waits for the push whose success field is "false", not for the earlier ones.
        StandIn.waitFor { FcmStandIn.deliver("u1").any { it["success"] == "false" } }
        Ui.answer(ctx.getString(R.string.error_adding_cc_failed))
        // The screen closes after the failure dialog without storing any card.
        assertTrue(screen.isFinishing)
        assertTrue(Store.account("u1").cards.isEmpty())
    }

    @Test
    fun payPalOpensTheApprovalPage() {
        val screen = Robolectric.buildActivity(AddPayPalActivity::class.java).setup().get()
        val web = screen.findViewById<WebView>(R.id.wvAddPayPal)
        // The approval page is loaded only once the backend has answered, so the test waits for a
        // loaded URL.
        StandIn.waitFor { shadowOf(web).lastLoadedUrl != null }
        assertTrue(shadowOf(web).lastLoadedUrl.contains("stub/paypal/approve?token="))
    }
}
