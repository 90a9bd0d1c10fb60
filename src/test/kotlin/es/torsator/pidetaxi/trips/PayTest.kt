/*
 * Robolectric tests for paying finished card trips: from the unpaid list with a voucher, from the
 * trip details with an invoice afterwards, with a card that needs a 3D Secure challenge, before
 * tracking for a prepaid fixed-price trip, and on the secure payment page itself. Each test starts
 * StandIn and signs in through Rides. Trips are booked and advanced with Rides, and the server's
 * queued pushes reach the app only when Rides.pushes() is called. Dialogs are read and closed with
 * Rides.message and pressOk. Rides.started pops the next started screen and returns null if it is
 * a different one, so checks must follow the app's order.
 */
package es.torsator.pidetaxi.trips

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import es.torsator.pidetaxi.base.BaseApp
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.StandIn.row
import es.torsator.pidetaxi.network.manager.ApiManager
import es.torsator.pidetaxi.network.manager.TripsApiManager
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.pay.PayActivity
import es.torsator.pidetaxi.screens.payBeforeTracking.PayBeforeTrackingActivity
import es.torsator.pidetaxi.screens.payments.unpaid_trips_listing.UnpaidTripsListActivity
import es.torsator.pidetaxi.screens.rating.RatingActivity
import es.torsator.pidetaxi.screens.securepayment.SecurePaymentActivity
import es.torsator.pidetaxi.screens.taxprofile.listing.TaxProfileListActivity
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.screens.trips.details.TripDetailsActivity
import es.torsator.pidetaxi.screens.trips.listing.host.TripsActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.server.Pushes
import es.torsator.pidetaxi.stubs.server.Store
import es.torsator.pidetaxi.stubs.server.json
import es.torsator.pidetaxi.trips.Rides.advance
import es.torsator.pidetaxi.trips.Rides.book
import es.torsator.pidetaxi.trips.Rides.message
import es.torsator.pidetaxi.trips.Rides.pressOk
import es.torsator.pidetaxi.trips.Rides.pushes
import es.torsator.pidetaxi.trips.Rides.started
import es.torsator.pidetaxi.trips.Rides.string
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

@RunWith(RobolectricTestRunner::class)
class PayTest {
    @Before
    fun setUp() {
        StandIn.start()
        Rides.signIn()
    }

    @After
    fun tearDown() = StandIn.stop()

    /**
     * Reads a TextView's text as a String for comparisons.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aFinishedCardTripWaitsInUnpaidTripsAndIsPaidWithAVoucher() {
        val trip = book(method = "creditCard", paymentId = Rides.addCard())
        val unpaid = Robolectric.buildActivity(UnpaidTripsListActivity::class.java).setup().get()
        // The empty state shows while the card trip is still running.
        assertEquals(View.VISIBLE, unpaid.findViewById<View>(R.id.layoutEmptyState).visibility)

        // the finishing push stores the trip as unpaid and the open list refreshes
        advance(trip, 5)
        pushes()
        val list = unpaid.findViewById<RecyclerView>(R.id.unpaidTripsRv)
        // Only after the pushes are handed over does the list that is already open hold the one
        // finished trip.
        assertEquals(1, list.adapter!!.itemCount)
        // a tap on the row shows its pay action
        assertEquals(View.GONE, row(list).findViewById<View>(R.id.actionLayout).visibility)
        row(list).performClick()
        assertEquals(View.VISIBLE, row(list).findViewById<View>(R.id.actionLayout).visibility)
        row(list).findViewById<View>(R.id.payLayout).performClick()
        // The pay screen is built from the intent the row started. started gives null, and so
        // fails the !!, if another screen was started first.
        val pay = Robolectric.buildActivity(PayActivity::class.java, started(PayActivity::class.java)!!).setup().get()
        // price is the fare before any discount. finalPrice, read after the voucher, is what is
        // left to pay.
        val price = TripsApiManager.getTripDetails(trip).blockingFirst().entity!!.price!!
        StandIn.waitFor { pay.text(R.id.costTv) == "%.2f".format(price) }

        // the harmless mistake: an unknown voucher code is refused and nothing is discounted
        val code = pay.findViewById<EditText>(R.id.voucherCodeEt)
        code.setText("NOPE")
        pay.findViewById<View>(R.id.applyVoucherBtn).performClick()
        // message() throws while no dialog is shown. runCatching turns that into null, so the wait
        // keeps polling.
        StandIn.waitFor { runCatching { message() }.getOrNull() == string(R.string.error_payment_invalid_voucher_code) }
        pressOk()
        code.setText("TAXI10")
        pay.findViewById<View>(R.id.applyVoucherBtn).performClick()
        // An accepted code makes the discount label start with 10.
        StandIn.waitFor { pay.text(R.id.discountTv).startsWith("10") }
        // The server's final price is printed with toString and matched as a prefix: 13.5 gives
        // "13.5", which is how "13.50" starts.
        assertTrue(pay.text(R.id.toPayTv).startsWith(TripsApiManager.getTripDetails(trip).blockingFirst().entity!!.finalPrice.toString()))

        // no challenge: the payment push confirms it, then "continue" goes to the rating
        pay.findViewById<View>(R.id.payBtn).performClick()
        // Pushes are delivered only once the server marks the trip paid, so the payment push is
        // already queued.
        StandIn.waitFor { TripsApiManager.getTripDetails(trip).blockingFirst().entity!!.paid }
        pushes()
        assertEquals(string(R.string.error_adding_paycomet_payment_success), message())
        pressOk()
        // After payment the same button reads continue, and the trip has left the local unpaid
        // list.
        assertEquals(string(R.string.btn_pay_continue), pay.text(R.id.payBtn))
        assertTrue(LocalStorage.getUnPaidTripsList().isEmpty())
        pay.findViewById<View>(R.id.payBtn).performClick()
        assertEquals(trip, started(RatingActivity::class.java)!!.getBundleExtra("bundle")!!.getString("tripId"))
    }

    /**
     * Opens the details screen for a trip through its tripId extra.
     */
    private fun details(trip: String) = Robolectric.buildActivity(TripDetailsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), TripDetailsActivity::class.java).putExtra("tripId", trip)).setup().get()

    @Test
    fun anUnpaidTripIsPaidFromItsDetailsAndTheInvoiceIsAskedAtTheEnd() {
        BaseApp.localeManager.canIssueInvoicing = true
        val trip = book(method = "creditCard", paymentId = Rides.addCard())
        advance(trip, 5)
        pushes()
        var shown = details(trip)
        // The visible pay button shows that the unpaid trip's details have loaded. The invoice
        // button stays hidden while the trip is unpaid.
        StandIn.waitFor { shown.findViewById<View>(R.id.btnPay).visibility == View.VISIBLE }
        assertEquals(string(R.string.btn_no), shown.text(R.id.paidTv))
        assertEquals(View.GONE, shown.findViewById<View>(R.id.btnRequestInvoice).visibility)
        shown.findViewById<View>(R.id.btnPay).performClick()
        val pay = Robolectric.buildActivity(PayActivity::class.java, started(PayActivity::class.java)!!).setup().get()
        // Waits until the fare is loaded, that is, neither empty nor 0.
        StandIn.waitFor { pay.text(R.id.costTv).isNotEmpty() && pay.text(R.id.costTv) != "0" }
        pay.findViewById<View>(R.id.payBtn).performClick()
        StandIn.waitFor { TripsApiManager.getTripDetails(trip).blockingFirst().entity!!.paid }
        pushes()
        pressOk()

        // paid: "continue" with the invoice asked goes to the billing profiles, then the invoice, then rating
        Store.account(Rides.USER).taxProfiles += json("taxId" to "B12345678", "country" to "ES", "businessName" to "Acme")
        pay.findViewById<CheckBox>(R.id.requestCb).isChecked = true
        // Once the trip is paid, the pay button continues. With the box checked, it opens the
        // billing profile picker first.
        pay.findViewById<View>(R.id.payBtn).performClick()
        // The picker's answer carries only the tax id and country of the profile on file.
        shadowOf(pay).receiveResult(started(TaxProfileListActivity::class.java)!!, Activity.RESULT_OK,
            Intent().putExtra("bundle", Bundle().apply { putString("taxData", """{"taxId":"B12345678","country":"ES"}""") }))
        StandIn.waitFor { runCatching { message() }.getOrNull() == String.format(string(R.string.msg_invoice_created), "INV-$trip-5678") }
        pressOk()
        // Closing the invoice message starts the rating screen for the trip.
        assertEquals(trip, started(RatingActivity::class.java)!!.getBundleExtra("bundle")!!.getString("tripId"))

        // the paid trip's details no longer offer paying, and offer the invoice again
        shown = details(trip)
        // Reopened after payment, the details show the trip as paid, hide the pay button and label
        // the invoice button for sending again.
        StandIn.waitFor { shown.text(R.id.paidTv) == string(R.string.btn_yes) }
        assertEquals(View.GONE, shown.findViewById<View>(R.id.btnPay).visibility)
        assertEquals(string(R.string.btn_resend_invoice), shown.text(R.id.btnRequestInvoice))
    }

    @Test
    fun aCardThatAsksFor3DSecureOpensTheSecurePageWithTheChallenge() {
        // With this card's last digits, paying is expected to open the secure page instead of
        // completing.
        val trip = book(method = "creditCard", paymentId = Rides.addCard(digits = "007"))
        advance(trip, 5)
        pushes()
        val unpaid = Robolectric.buildActivity(UnpaidTripsListActivity::class.java).setup().get()
        // The pay action is clicked without first tapping the row open.
        row(unpaid.findViewById(R.id.unpaidTripsRv)).findViewById<View>(R.id.payLayout).performClick()
        val pay = Robolectric.buildActivity(PayActivity::class.java, started(PayActivity::class.java)!!).setup().get()
        StandIn.waitFor { pay.text(R.id.costTv).isNotEmpty() && pay.text(R.id.costTv) != "0" }

        pay.findViewById<View>(R.id.payBtn).performClick()
        var secure: Intent? = null
        // The matching intent is captured inside the wait, because started pops it off the queue.
        StandIn.waitFor { started(SecurePaymentActivity::class.java)?.also { secure = it } != null }
        // The secure page receives a URL on the app's base URL that carries a token.
        assertTrue(secure!!.getBundleExtra("bundle")!!.getString("securePaymentUrl")!!.startsWith("${ApiManager.BASE_URL}stub/secure?token="))
        // The trip stays unpaid while the challenge is pending.
        assertEquals(false, TripsApiManager.getTripDetails(trip).blockingFirst().entity!!.paid)
    }

    @Test
    fun aPrepaidFixedPriceTripIsPaidBeforeTrackingAndOnlyOnce() {
        // fixed = true books at an agreed fixed price that the server estimates beforehand.
        val trip = book(method = "creditCard", paymentId = Rides.addCard(), fixed = true)
        val trips = Robolectric.buildActivity(TripsActivity::class.java).setup().get()
        val list = trips.findViewById<RecyclerView>(R.id.inProgressTripsRv)
        StandIn.waitFor { list.adapter!!.itemCount == 1 }
        // Tracking this unpaid prepaid trip opens the pay-before-tracking screen, not tracking.
        row(list).findViewById<View>(R.id.trackLayout).performClick()
        val pay = Robolectric.buildActivity(PayBeforeTrackingActivity::class.java, started(PayBeforeTrackingActivity::class.java)!!).setup().get()
        StandIn.waitFor { pay.text(R.id.costTv).isNotEmpty() && pay.text(R.id.costTv) != "0" }

        pay.findViewById<View>(R.id.payBtnBefore).performClick()
        // Paying starts tracking for the same trip.
        StandIn.waitFor { started(TrackingActivity::class.java)?.getStringExtra("tripId") == trip }

        // the harmless mistake: paying again is refused, and the screen goes back to the main one
        pay.findViewById<View>(R.id.payBtnBefore).performClick()
        StandIn.waitFor { runCatching { message() }.getOrNull() == string(R.string.error_trip_already_paid) }
        pressOk()
        // Once the refusal is dismissed, the main screen is started.
        assertTrue(started(MainActivity::class.java) != null)

        // finished, it is not stored as unpaid
        advance(trip, 5)
        pushes()
        // The trip was paid before it ran, so once finished it is not added to the unpaid list.
        assertTrue(LocalStorage.getUnPaidTripsList().isEmpty())
    }

    /**
     * Builds the secure page for a URL on the app's base URL. It returns the controller, so a test
     * can end the page's lifecycle.
     */
    private fun securePage() = Robolectric.buildActivity(SecurePaymentActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SecurePaymentActivity::class.java).putExtra("bundle",
            Bundle().apply { putString("securePaymentUrl", "${ApiManager.BASE_URL}stub/secure?token=x") })).setup()

    /**
     * Checks that the page finished with RESULT_OK and returns its securePaymentSuccess flag.
     * Success and failure both use RESULT_OK and differ only in that flag.
     */
    private fun SecurePaymentActivity.outcome(): Boolean {
        assertTrue(isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent.getBundleExtra("bundle")!!.getBoolean("securePaymentSuccess")
    }

    @Test
    fun theSecurePageEndsWithSuccessOnTheSuccessUrlAndWithFailureOnAFailurePush() {
        val page = securePage()
        val ok = page.get()
        val web = ok.findViewById<WebView>(R.id.webViewSecurePayment)
        // A visit to the success URL is fed to the page's WebViewClient through
        // doUpdateVisitedHistory, as the WebView would report it.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://www.paycomet.com/url-ok?order=1", false)
        // A dialog is shown, and its OK ends the page with success.
        pressOk()
        assertTrue(ok.outcome())
        // The first page's lifecycle is ended before a second page is built.
        page.pause().stop().destroy()

        val failed = securePage().get()
        // A push with a false flag is queued for the user and delivered. It shows the failure
        // message, and its OK ends the page with a false outcome.
        Pushes.queue(Rides.USER, "paycometPaymentSuccess", false)
        pushes()
        assertEquals(string(R.string.error_adding_paycomet_payment_failed), message())
        Rides.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(false, failed.outcome())
    }
}
