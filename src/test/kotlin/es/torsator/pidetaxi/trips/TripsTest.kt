/*
 * Robolectric tests for the trips screen and the trip details. They cover pushes that move trips
 * between the in-progress, scheduled and history tabs, cancellation with its fee dialog, and
 * rescheduling within the allowed range. From history they cover the details with the map, the
 * call, the invoice and booking the same trip again. Each test starts StandIn and signs in through
 * Rides, books trips with Rides.book and moves them on with Rides.advance. The open screen learns
 * of changes only when Rides.pushes() hands over the queued pushes. Assertions read the three
 * tabs' adapter lists through lists() and the server's status through statusOf.
 */
package es.torsator.pidetaxi.trips

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.JsonObject
import es.torsator.pidetaxi.screens.taxprofile.listing.TaxProfileListActivity
import es.torsator.pidetaxi.stubs.server.Store
import org.robolectric.Shadows.shadowOf
import android.view.View
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.StandIn.row
import es.torsator.pidetaxi.network.manager.TripsApiManager
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.screens.trips.details.TripDetailsActivity
import es.torsator.pidetaxi.screens.trips.listing.history.HistoryTripsFragment
import es.torsator.pidetaxi.screens.trips.listing.host.TripsActivity
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsFragment
import es.torsator.pidetaxi.screens.trips.listing.scheduled.ScheduledTripsFragment
import es.torsator.pidetaxi.screens.trips.utils.TripStatus
import es.torsator.pidetaxi.trips.Rides.advance
import es.torsator.pidetaxi.trips.Rides.book
import es.torsator.pidetaxi.trips.Rides.dialog
import es.torsator.pidetaxi.trips.Rides.message
import es.torsator.pidetaxi.trips.Rides.press
import es.torsator.pidetaxi.trips.Rides.pushes
import es.torsator.pidetaxi.trips.Rides.string
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.lang.reflect.Proxy
import java.lang.reflect.Array as JArray
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory

@RunWith(RobolectricTestRunner::class)
class TripsTest {
    @Before
    fun setUp() {
        StandIn.start()
        Rides.signIn()
    }

    @After
    fun tearDown() = StandIn.stop()

    /**
     * Opens the trips screen on the tab whose index is passed in KEY_PAGER_POSITION; the default
     * is 0.
     */
    private fun openTrips(page: Int = 0): TripsActivity {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), TripsActivity::class.java)
            .putExtra(TripsActivity.KEY_PAGER_POSITION, page)
        return Robolectric.buildActivity(TripsActivity::class.java, intent).setup().get()
    }

    /**
     * The first attached fragment of type F. first() throws if that tab is not attached.
     */
    private inline fun <reified F> TripsActivity.tab(): F = supportFragmentManager.fragments.filterIsInstance<F>().first()

    /**
     * The in-progress, scheduled and history trip lists, in that order, read from the adapters
     * rather than the views.
     */
    private fun TripsActivity.lists() = Triple(tab<InProgressTripsFragment>().inProgressTripsAdapter!!.trips,
        tab<ScheduledTripsFragment>().scheduledTripsAdapter!!.trips, tab<HistoryTripsFragment>().historyTripsAdapter!!.trips)

    /**
     * The status as the server holds it, apart from what the screen shows.
     */
    private fun statusOf(trip: String) = TripsApiManager.getTripDetails(trip).blockingFirst().entity!!.status

    @Test
    fun pushesMoveTripsBetweenTheTabsAndACancelGoesToHistoryAsCanceled() {
        val now = book()
        Store.trips[now]!!.remove("paymentMethod") // a trip that the backend returns without a payment method
        pushes()
        val trips = openTrips()
        StandIn.waitFor { trips.lists().first.size == 1 }
        // The trip stored without a payment method must still give a row in the in-progress list.
        row(trips.findViewById<RecyclerView>(R.id.inProgressTripsRv))

        // booked: a trip scheduled while the screen is open reloads the scheduled tab
        val later = book(at = System.currentTimeMillis() + 2 * 3600_000)
        pushes()
        StandIn.waitFor { trips.lists().second.any { it.id == later } }

        // status: the dispatcher starts the scheduled trip, which moves to in progress, then finishes it
        advance(later, 1)
        pushes()
        // One advance starts the scheduled trip. The in-progress list then holds it ahead of the
        // trip booked for now, and the scheduled list is empty.
        assertEquals(listOf(later, now), trips.lists().first.map { it.id })
        assertEquals(0, trips.lists().second.size)
        // Five more advances finish the trip, and it shows in history as finalized.
        advance(later, 5)
        pushes()
        assertEquals(TripStatus.FINALIZED.status, trips.lists().third.first { it.id == later }.status)

        // canceled from the in-progress tab: confirm with "yes", the push moves it to history as canceled
        row(trips.findViewById<RecyclerView>(R.id.inProgressTripsRv)).findViewById<View>(R.id.cancelLayout).performClick()
        // In this confirmation the negative button is the yes answer.
        press(DialogInterface.BUTTON_NEGATIVE)
        StandIn.waitFor { statusOf(now) == TripStatus.CANCELED.status }
        pushes()
        assertEquals(string(R.string.msg_trip_has_been_canceled), message())
        assertEquals(0, trips.lists().first.size)
        assertEquals(TripStatus.CANCELED.status, trips.lists().third.first { it.id == now }.status)
        // With no trips left in progress, that tab shows its empty state.
        assertEquals(View.VISIBLE, trips.tab<InProgressTripsFragment>().requireView().findViewById<View>(R.id.layoutEmptyState).visibility)
    }

    @Test
    fun anAgreedPriceTripShowsTheCancellationFeeFirstNoneBeforeADriverIsAssigned() {
        val card = Rides.addCard()
        // Each pair is a number of advances and the expected fee. With no advance no driver is
        // assigned and the fee is 0.00; after one advance it is 3.00. Each round cancels its trip,
        // so the next round's list again holds a single in-progress trip.
        for ((assigned, fee) in listOf(0 to "0.00", 1 to "3.00")) {
            val trip = book(method = "creditCard", paymentId = card, fixed = true)
            advance(trip, assigned)
            val trips = openTrips()
            StandIn.waitFor { trips.lists().first.size == 1 }

            row(trips.findViewById<RecyclerView>(R.id.inProgressTripsRv)).findViewById<View>(R.id.cancelLayout).performClick()
            press(DialogInterface.BUTTON_NEGATIVE)
            // the fee dialog: "cancel" (its red button) cancels and the fee is charged
            StandIn.waitFor { dialog().getButton(DialogInterface.BUTTON_NEGATIVE).text == string(R.string.cancel) }
            assert(message().contains(fee))
            press(DialogInterface.BUTTON_NEGATIVE)
            StandIn.waitFor { statusOf(trip) == TripStatus.CANCELED.status }
        }
    }

    @Test
    fun aScheduledTripTakesANewDateWithinRangeOnly() {
        // Booked two hours ahead, so it lands in the scheduled tab that the screen opens on.
        val trip = book(at = System.currentTimeMillis() + 2 * 3600_000)
        pushes()
        val trips = openTrips(TripsActivity.SCHEDULE_FRAGMENT)
        StandIn.waitFor { trips.lists().second.size == 1 }
        // Opens the date and time picker from the first scheduled row.
        val edit = { row(trips.findViewById<RecyclerView>(R.id.scheduledTripsRv)).findViewById<View>(R.id.editLayout).performClick() }

        // the harmless mistake: a time less than 5 minutes ahead is refused before anything is sent
        edit()
        // Picking the present moment is refused with the range message.
        StandIn.pickDateAndTime(Calendar.getInstance())
        assertEquals(string(R.string.msg_schedule_within_range), message())
        Rides.pressOk()

        // A time one day ahead, with seconds and milliseconds cleared.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        StandIn.pickDateAndTime(tomorrow)
        // Times are compared in whole minutes. Dividing by 60,000 turns both 90,000 ms and 119,999
        // ms into minute 1.
        StandIn.waitFor { TripsApiManager.getTripDetails(trip).blockingFirst().entity!!.bookingDate.toLong() / 60_000 == tomorrow.timeInMillis / 60_000 }
        pushes()
        // The update push brings the trip-updated message.
        assertEquals(string(R.string.msg_trip_has_been_updated), message())

        // cancel: confirmed with "yes", it leaves for history as canceled
        row(trips.findViewById<RecyclerView>(R.id.scheduledTripsRv)).findViewById<View>(R.id.cancelLayout).performClick()
        press(DialogInterface.BUTTON_NEGATIVE)
        StandIn.waitFor { statusOf(trip) == TripStatus.CANCELED.status }
        pushes()
        assertEquals(TripStatus.CANCELED.status, trips.lists().third.first { it.id == trip }.status)

        // a fixed-price trip's row can't be edited; once it is canceled, the trip taking its row can
        val fixed = book(at = System.currentTimeMillis() + 3 * 3600_000, method = "creditCard", paymentId = Rides.addCard(), fixed = true)
        val plain = book(at = System.currentTimeMillis() + 3600_000)
        pushes()
        StandIn.waitFor { trips.lists().second.map { it.id } == listOf(fixed, plain) }
        // Reads the first scheduled row on each call, so after the cancel it returns the plain
        // trip's row.
        val editLayout = { row(trips.findViewById<RecyclerView>(R.id.scheduledTripsRv)).findViewById<View>(R.id.editLayout) }
        // The fixed-price trip's edit action is disabled.
        assertEquals(false, editLayout().isEnabled)
        // Canceled straight through the API with no dialog; the push then removes it from the
        // scheduled list.
        TripsApiManager.cancelTrip(fixed).blockingFirst()
        pushes()
        assertEquals(listOf(plain), trips.lists().second.map { it.id })
        assertEquals(true, editLayout().isEnabled)
        assertEquals(string(R.string.edit), editLayout().findViewById<TextView>(R.id.editTv).text.toString())
    }

    @Test
    fun historyOpensTheDetailsWhichBookTheSameTripAgainOnlyOnYes() {
        // A cash trip advanced five times, so it is finished and shows in history.
        val trip = book()
        advance(trip, 5)
        val trips = openTrips(TripsActivity.HISTORY_FRAGMENT)
        StandIn.waitFor { trips.lists().third.size == 1 }
        row(trips.findViewById<RecyclerView>(R.id.historyTripsRv)).findViewById<View>(R.id.tripDetailsLayout).performClick()
        val opened = Rides.started(TripDetailsActivity::class.java)!!

        val details = Robolectric.buildActivity(TripDetailsActivity::class.java, opened).setup().get()
        // The finalized status text shows that the details have loaded.
        StandIn.waitFor { details.findViewById<TextView>(R.id.statusTv).text == string(R.string.trip_status_finalized) }
        assertEquals("Jose Martinez", details.findViewById<TextView>(R.id.driverNameTv).text.toString())
        assert(details.findViewById<TextView>(R.id.amountTv).text.isNotEmpty())
        // The cash trip offers no pay button.
        assertEquals(View.GONE, details.findViewById<View>(R.id.btnPay).visibility)

        // the map comes after the details: both ends are marked and framed on it (the map library's parts handed in)
        val calls = ArrayList<String>()
        // Builds a dynamic proxy for an interface. It records each called method's name and
        // returns a further fake when the return type is an interface.
        fun fake(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> calls += m.name
            // For a primitive return type, a new one-element array of that type holds the type's
            // default, 0 or false, and that value is returned. Void and object returns give null.
            if (m.returnType.isInterface) fake(m.returnType) else if (m.returnType.isPrimitive && m.returnType != Void.TYPE) JArray.get(JArray.newInstance(m.returnType, 1), 0) else null }
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate::class.java) as ICameraUpdateFactoryDelegate)
        BitmapDescriptorFactory.zza(fake(zze::class.java) as zze)
        // The map wraps a fake delegate, so the details' drawing shows up only as recorded calls.
        details.onMapReady(GoogleMap(fake(IGoogleMapDelegate::class.java) as IGoogleMapDelegate))
        // Two markers, one for each end of the trip, then one camera move, in that order. Other
        // recorded calls are ignored.
        assertEquals(listOf("addMarker", "addMarker", "moveCamera"), calls.filter { it == "addMarker" || it == "moveCamera" })

        details.findViewById<View>(R.id.ibCall).performClick()
        // The call button starts an intent with the driver's phone number as a tel URI.
        assertEquals("tel:+34960000001", Rides.next()!!.data.toString())

        // an invoice on a billing profile picked from the list, then sent again
        Store.account(Rides.USER).taxProfiles += Gson().fromJson("""{"taxId":"B12345678","country":"ES","businessName":"Acme"}""", JsonObject::class.java)
        val invoiced = String.format(string(R.string.msg_invoice_created), "INV-$trip-5678")
        details.findViewById<View>(R.id.btnRequestInvoice).performClick()
        shadowOf(details).receiveResult(Rides.started(TaxProfileListActivity::class.java)!!, Activity.RESULT_OK,
            Intent().putExtra("bundle", Bundle().apply { putString("taxData", """{"taxId":"B12345678","country":"ES"}""") }))
        StandIn.waitFor { runCatching { message() }.getOrNull() == invoiced }
        Rides.pressOk()
        // Once the invoice is issued, its button offers to send it again.
        assertEquals(string(R.string.btn_resend_invoice), details.findViewById<TextView>(R.id.btnRequestInvoice).text.toString())
        // Sending again shows the same confirmation without any picker answer.
        details.findViewById<View>(R.id.btnRequestInvoice).performClick()
        StandIn.waitFor { dialog().isShowing && message() == invoiced }
        Rides.pressOk()

        // "cancel" books nothing; "yes" books the trip again and follows it
        details.findViewById<View>(R.id.btnGoAgain).performClick()
        // The negative button declines booking again.
        press(DialogInterface.BUTTON_NEGATIVE)
        // The pause gives any booking work time to run, so a missing started screen and an empty
        // in-progress list do show that nothing was booked.
        Thread.sleep(300); StandIn.waitFor { true }
        assertNull(Rides.next())
        assertEquals(0, TripsApiManager.getInProgressTrips(1).blockingFirst().entity!!.result.size)
        details.findViewById<View>(R.id.btnGoAgain).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        // Accepting books the same trip again, and up to ten seconds are allowed before tracking
        // starts.
        StandIn.waitFor(seconds = 10) { Rides.started(TrackingActivity::class.java) != null }
        assertEquals(1, TripsApiManager.getInProgressTrips(1).blockingFirst().entity!!.result.size)

        // the harmless mistake: the company takes one trip at a time, so a second one is refused
        details.findViewById<View>(R.id.btnGoAgain).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        // Trying again while the rebooked trip is in progress is refused with the could-not-book
        // message.
        StandIn.waitFor { message() == string(R.string.couldnt_book_same_trip_again) }
    }
}
