/*
 * Robolectric tests that follow a trip from its end to the rating: the arrival screen with the
 * fare and an invoice request, the rating screen's checks, and the rating offered again by the
 * splash screen. Before each test StandIn is started and signed in and TrackingTest.runningTask()
 * runs. Trips are booked and moved on with TrackingTest's helpers, and five advances bring a trip
 * to its end. Started screens are read through next(), which pops intents off the shadow
 * application's queue, so its calls must follow the order in which the app starts screens.
 */
package es.torsator.pidetaxi.tracking

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.google.gson.Gson
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.base.BaseApp
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.network.manager.TripsApiManager
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.screens.arrival.ArrivalActivity
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.rating.RatingActivity
import es.torsator.pidetaxi.screens.splash.SplashActivity
import es.torsator.pidetaxi.screens.taxprofile.listing.TaxProfileListActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.server.Store
import es.torsator.pidetaxi.tracking.TrackingTest.Companion.advance
import es.torsator.pidetaxi.tracking.TrackingTest.Companion.book
import es.torsator.pidetaxi.tracking.TrackingTest.Companion.open
import es.torsator.pidetaxi.tracking.TrackingTest.Companion.shown
import es.torsator.pidetaxi.tracking.TrackingTest.Companion.text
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
import org.robolectric.shadows.ShadowDialog

/** Jobs 3 to 5: arrival with an invoice, rating, and the rating offered again at the next start. */
@RunWith(RobolectricTestRunner::class)
class TripEndTest {
    /**
     * Shadow of the test application; next() and the check that no screen was started both read
     * its queue of started activities.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        StandIn.start()
        StandIn.signIn()
        TrackingTest.runningTask()
    }

    @After
    fun tearDown() = StandIn.stop()

    /** The next screen started, once it has. */
    private fun next(screen: Class<out Activity>): Intent {
        var intent: Intent? = null
        // Each poll pops one started intent and keeps it. Intents for other screens are dropped,
        // so the loop ends holding the first intent for the wanted screen.
        StandIn.waitFor { app.nextStartedActivity?.also { intent = it }?.component?.className == screen.name }
        // Not null here, because the class name can only match on a popped intent.
        return intent!!
    }

    /**
     * Books a trip and advances it five times without opening it, then returns its id.
     */
    private fun finished(): String = book().also { tripId -> repeat(5) { advance(tripId) } }

    @Test
    fun arrivalShowsTheFareAndAnInvoiceLeadsToRating() {
        // Invoicing is switched on so the request box leads to the billing profile picker. The
        // assertion after the invoice checks that it stays on.
        BaseApp.localeManager.canIssueInvoicing = true
        val tripId = book()
        // The trip is open while it advances, so the arrival screen is taken from the started
        // screens instead of being built from an intent.
        open(tripId)
        repeat(5) { advance(tripId) }
        val arrival = Robolectric.buildActivity(ArrivalActivity::class.java, next(ArrivalActivity::class.java)).setup().get()
        // The fare is read back from the server. Both sides use the same default-locale format, so
        // a final price of 12.5 must show as "12.50" in a dot-decimal locale.
        val price = TripsApiManager.getTripDetails(tripId).blockingFirst().entity!!.finalPrice!!
        StandIn.waitFor { arrival.text(R.id.costTv) == String.format("%.2f", price) }
        assertEquals(arrival.getString(R.string.cash), arrival.text(R.id.paymentTypeTv))

        // The profile is added to the account before it is picked, so the invoice can be issued.
        // The next test picks one that was never added.
        val profile = TaxData().apply { taxId = "B12345678"; businessName = "Garcia SL"; country = "ES" }
        UserApiManager.addTaxProfile(profile).blockingFirst()
        arrival.findViewById<CheckBox>(R.id.requestCb).isChecked = true
        arrival.findViewById<View>(R.id.continueBtn).performClick()
        val picker = next(TaxProfileListActivity::class.java)
        // Answers as the picker would: RESULT_OK, with the chosen profile as JSON under taxData
        // inside a bundle extra.
        shadowOf(arrival).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("bundle", bundleOf("taxData" to Gson().toJson(profile))))
        StandIn.waitFor { shown(arrival.getString(R.string.msg_invoice_created, "INV-$tripId-5678")) }
        assertTrue(BaseApp.localeManager.canIssueInvoicing)

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting the invoice dialog starts the rating screen, and its bundle carries the trip
        // id and the driver's name.
        val rating = next(RatingActivity::class.java).getBundleExtra("bundle")!!
        assertEquals(tripId, rating.getString("tripId"))
        assertEquals("Jose Martinez", rating.getString("driverName"))
    }

    @Test
    fun arrivalFromTheFinishedPushRefusesAnInvoiceForATaxProfileNotOnFile() {
        BaseApp.localeManager.canIssueInvoicing = true
        val tripId = finished()
        // Built from an intent that holds only the trip id.
        val arrival = Robolectric.buildActivity(ArrivalActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ArrivalActivity::class.java)
            .putExtra("tripId", tripId)).setup().get()
        StandIn.waitFor { arrival.text(R.id.costTv).isNotEmpty() }

        arrival.findViewById<CheckBox>(R.id.requestCb).isChecked = true
        arrival.findViewById<View>(R.id.continueBtn).performClick()
        val profile = TaxData().apply { taxId = "X0000000"; businessName = "Nobody SL"; country = "ES" }
        shadowOf(arrival).receiveResult(next(TaxProfileListActivity::class.java), Activity.RESULT_OK,
            Intent().putExtra("bundle", bundleOf("taxData" to Gson().toJson(profile))))
        // A profile that is not on the account ends in the generic error. Nothing else is started,
        // and the arrival screen stays open.
        StandIn.waitFor { shown(arrival.getString(R.string.error_something_went_wrong)) }
        assertNull(app.nextStartedActivity)
        assertFalse(arrival.isFinishing)
    }

    @Test
    fun ratingNeedsAStarAndFeedbackBelowThreeStars() {
        val tripId = finished()
        val rating = Robolectric.buildActivity(RatingActivity::class.java, Intent(RuntimeEnvironment.getApplication(), RatingActivity::class.java)
            .putExtra("bundle", bundleOf("tripId" to tripId, "driverName" to "Jose Martinez"))).setup().get()
        assertEquals("Jose Martinez", rating.text(R.id.driverNameTv))

        // Submitting is refused while no star is set, and also at two stars with no feedback.
        // Until then the server stores no rating.
        rating.findViewById<View>(R.id.submitBtn).performClick()
        StandIn.waitFor { shown(rating.getString(R.string.msg_should_rate)) }
        rating.findViewById<RatingBar>(R.id.ratingBar).rating = 2f
        rating.findViewById<View>(R.id.submitBtn).performClick()
        StandIn.waitFor { shown(rating.getString(R.string.msg_should_write_feedback)) }
        assertNull(Store.trips[tripId]!!.get("rate"))

        // With feedback, the rating is sent and the main screen starts. The stars are stored as 2,
        // and the last trip is no longer marked unrated.
        rating.findViewById<EditText>(R.id.feedbackEt).setText("The taxi was late")
        rating.findViewById<View>(R.id.submitBtn).performClick()
        next(MainActivity::class.java)
        assertEquals(2, Store.trips[tripId]!!.getAsJsonObject("rate").get("stars").asInt)
        assertFalse(LocalStorage.isLastTripNotRated())
    }

    @Test
    fun aFinishedTripIsOfferedForRatingAtTheNextStartUntilSkipped() {
        val tripId = finished()
        // Finding the finished trip unrated, the splash screen starts the rating screen for it.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val offered = next(RatingActivity::class.java)
        assertEquals(tripId, offered.getBundleExtra("bundle")!!.getString("tripId"))

        // Skipping leads to the main screen. A second splash start also goes straight there, so a
        // skipped trip is not offered again.
        Robolectric.buildActivity(RatingActivity::class.java, offered).setup().get().findViewById<View>(R.id.skipTv).performClick()
        next(MainActivity::class.java)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        next(MainActivity::class.java)
    }
}
