/*
 * Checks booking from the main screen end to end. It covers a map pickup with a searched
 * destination, points in no zone, scheduling limits, favorites and calling, unpaid trips, options
 * and payment, the radar, taxi on the fly, and promo codes with a fixed price. Geocoding and map
 * drags are simulated by handing the list from geocoded to a screen's onAreaDataReceived, and
 * sheets are found through sheet. BookingMoreTest shares both helpers. setUp starts StandIn, signs
 * in and keeps the MainActivity controller in screen so a test can pause it. Pushes are queued
 * with Pushes, delivered through FcmStandIn.deliver, and bookings are checked in Store.trips.
 */
package es.torsator.pidetaxi.booking

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.StandIn.row
import es.torsator.pidetaxi.screens.location.LocationFragment
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.main.MainPresenter
import es.torsator.pidetaxi.screens.searchlocation.google.search.SearchLocationActivity
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.tracking.TrackingTest
import es.torsator.pidetaxi.screens.payments.unpaid_trips_listing.UnpaidTripsListActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.entities.TrackingInfo
import android.content.Intent
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import es.torsator.pidetaxi.screens.payBeforeTracking.PayBeforeTrackingActivity
import es.torsator.pidetaxi.stubs.server.Store
import es.torsator.pidetaxi.stubs.server.Pushes
import es.torsator.pidetaxi.screens.main.StreetNameBottomSheet
import es.torsator.pidetaxi.screens.taxionthefly.TaxiOnTheFlyActivity
import es.torsator.pidetaxi.screens.subscriber.subscriber_configurations.SubscriberConfigurationsActivity
import es.torsator.pidetaxi.screens.taxiontheFly.subscribers_bottom_sheet.TOTFSubscribersBottomSheet
import es.torsator.pidetaxi.screens.main.radar.RadarLiveData
import es.torsator.pidetaxi.stubs.fcm.FcmStandIn
import es.torsator.pidetaxi.screens.payments.app_payment_methods.listing.AppPaymentMethodsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Locale

/** Booking on the main screen (issue 9), against the backend stand-in. */
/** What the device geocoder gives for a point (the booking tests hand it to the screens). */
internal fun geocoded(lat: Double, lng: Double, street: String?, number: String) =
    listOf(android.location.Address(Locale("es", "ES")).apply {
        // A null street leaves thoroughfare null and adds no address line, which is how the
        // taxi-on-the-fly tests model a location without a street name.
        latitude = lat; longitude = lng; thoroughfare = street; subThoroughfare = number
        // For example, street "Colon" with number "1" gives the line "Colon 1, Valencia, Spain".
        locality = "Valencia"; countryName = "Spain"; street?.let { setAddressLine(0, "$it $number, Valencia, Spain") }
    })

/** The bottom sheet that [activity] shows, once it is laid out. */
internal fun sheet(activity: androidx.fragment.app.FragmentActivity): android.view.View {
    // Waits until a dialog fragment has a view, which requires the looper to have run its
    // transaction.
    StandIn.waitFor { activity.supportFragmentManager.fragments.any { it is DialogFragment && it.view != null } }
    // Takes the last dialog fragment, so when several are stacked the newest one is returned.
    return activity.supportFragmentManager.fragments.last { it is DialogFragment }.requireView()
}

@RunWith(RobolectricTestRunner::class)
class BookingTest {
    /**
     * Kept as a controller, not only the activity, so taxiOnTheFly can pause the main screen.
     */
    private lateinit var screen: org.robolectric.android.controller.ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        StandIn.start()
        StandIn.signIn()
        // Unlike BookingMoreTest, the sign-in comes before any test body runs, so tests that seed
        // Store sign in again afterwards.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = screen.get()
    }

    @After
    fun tearDown() = StandIn.stop()

    private fun <T : View> view(id: Int): T = main.findViewById(id)

    /** Whether a dialog with [message] has been shown. */
    private fun shown(message: String) =
        ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }

    /** Hands the screen what the map's geocoder gives for a point the user dragged the map to. */
    private fun pickOnMap(lat: Double, lng: Double, street: String, number: String) {
        (main.supportFragmentManager.findFragmentById(R.id.map) as LocationFragment)
            .onAreaDataReceived(geocoded(lat, lng, street, number), LatLng(lat, lng))
    }

    /** Picks a point in company c1's zone (by default its city centre) and confirms it. */
    private fun confirmPickup(lat: Double = 39.4697, lng: Double = -0.3774, street: String = "Plaza del Ayuntamiento") {
        pickOnMap(lat, lng, street, "1")
        // The label shows the geocoded street before the pickup is confirmed.
        assertTrue(view<TextView>(R.id.tvCurrentLocation).text.contains(street))
        view<View>(R.id.btnRideNow).performClick()
        // The pickup counts as confirmed only when the call button shows and the payment row is
        // enabled. The payment tests rely on the second condition.
        StandIn.waitFor { view<View>(R.id.rlCallButton).visibility == View.VISIBLE && view<View>(R.id.paymentLayout).isEnabled }
    }

    /** Opens the destination search, types [text] and takes the first suggestion back to the main screen. */
    private fun searchDestination(text: String) {
        view<View>(R.id.cvDestination).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // Request code 4 marks the destination search.
        assertEquals(4, started.requestCode)
        shadowOf(main).nextStartedActivity
        val search = Robolectric.buildActivity(SearchLocationActivity::class.java, started.intent).setup().get()
        search.findViewById<EditText>(R.id.etSearch).setText(text)
        val list = search.findViewById<RecyclerView>(R.id.rvLocationList)
        StandIn.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        // Lays the list out by hand, so findViewHolderForAdapterPosition has a bound holder to
        // return.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        StandIn.waitFor { search.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        // Results between separately built activities are delivered by hand with the original
        // request intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
    }

    @Test
    fun bookNowFromAMapPointToASearchedDestinationOpensTracking() {
        confirmPickup()
        searchDestination("Colon")
        assertTrue(view<TextView>(R.id.tvDestinationLocation).text.contains("Colon"))
        // The estimate card shows once both pickup and destination are set.
        StandIn.waitFor { view<View>(R.id.cvTripEstimate).visibility == View.VISIBLE }
        assertTrue(view<TextView>(R.id.tvTripFare).text.isNotBlank())

        view<View>(R.id.btnRideNow).performClick()
        // The started activity is read only after one has been queued.
        StandIn.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(TrackingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPointInNoZoneShowsNoCompanyAndASecondTripIsDeniedWhereTheCompanySaysSo() {
        // This point is in no zone, so confirming it shows msg_no_company_found.
        pickOnMap(40.4168, -3.7038, "Puerta del Sol", "1")
        view<View>(R.id.btnRideNow).performClick()
        StandIn.waitFor { shown(main.getString(R.string.msg_no_company_found)) }

        // at the airport, whose zone asks for the passengers: given, the taxi meter books without sending them
        confirmPickup(39.4893, -0.4816, "Carretera del Aeropuerto")
        // This tap opens the passengers dialog, which is the latest dialog shown.
        view<View>(R.id.btnRideNow).performClick()
        val passengers = ShadowDialog.getLatestDialog()
        // Too many passengers keep the dialog open, whatever the bags.
        passengers.findViewById<EditText>(R.id.etNumberOfPassengers).setText("9")
        passengers.findViewById<View>(R.id.tvDone).performClick()
        // With 9 passengers the done tap leaves the dialog open.
        assertTrue(passengers.isShowing)
        passengers.findViewById<EditText>(R.id.etNumberOfPassengers).setText("2")
        passengers.findViewById<View>(R.id.tvDone).performClick()
        // With a valid count the next tap books, and that starts an activity.
        view<View>(R.id.btnRideNow).performClick()
        StandIn.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        // A second booking from c1's zone while the first trip stands is refused with
        // msg_simultaneous_trips_not_allowed.
        confirmPickup()
        view<View>(R.id.btnRideNow).performClick()
        StandIn.waitFor { shown(main.getString(R.string.msg_simultaneous_trips_not_allowed)) }
    }

    /** Picks a day and a time in the schedule pickers, as the user taps them. */
    private fun schedule(at: Calendar) {
        view<View>(R.id.ivCalender).performClick()
        // Both pickers are answered with the same Calendar, so its day and its time are both
        // taken.
        StandIn.pickDateAndTime(at)
    }

    @Test
    fun aTripIsScheduledOnlyBetweenFiveMinutesAndThirtyDaysAhead() {
        confirmPickup()
        // The current time is under five minutes ahead, so the range message shows.
        schedule(Calendar.getInstance())
        StandIn.waitFor { shown(main.getString(R.string.msg_schedule_within_range)) }

        // A day ahead is inside the range, so the scheduled-booking controls appear.
        schedule(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) })
        StandIn.waitFor { view<View>(R.id.layoutResetBookScheduled).visibility == View.VISIBLE }
        view<View>(R.id.btnBookScheduled).performClick()
        StandIn.waitFor { shown(main.getString(R.string.msg_scheduled_trip_booked_successfully)) }

        // The dispatcher turns it down later, while the main screen is shown: it says why.
        Pushes.take("u1")
        // The failure names the last stored trip and carries errorCode 6009, which must appear as
        // the blocked-user message.
        Pushes.queue("u1", "tripBooked", false, "tripId" to Store.trips.values.last().get("id").asString, "errorCode" to "6009")
        // Retried until at least one message has gone out to the app.
        StandIn.waitFor { FcmStandIn.deliver("u1").isNotEmpty() }
        StandIn.waitFor { shown(main.getString(R.string.error_booking_failed_user_blocked)) }
    }

    @Test
    fun thePickupIsSavedAsAFavoriteAndRemovedAndTheCompanyIsCalled() {
        confirmPickup()
        view<View>(R.id.ivAddToFavorite).performClick()
        val sheet = sheet(main)
        sheet.findViewById<EditText>(R.id.favoriteNameEt).setText("Casa")
        sheet.findViewById<Button>(R.id.addFavoriteBtn).performClick()
        // Once the favorite is saved, the add icon gives way to the remove icon.
        StandIn.waitFor { view<View>(R.id.ivRemoveFromFavorite).visibility == View.VISIBLE }
        assertEquals("Casa", LocalStorage.getUser()!!.favoritePlaces!!.single().name)

        view<View>(R.id.ivRemoveFromFavorite).performClick()
        StandIn.waitFor { view<View>(R.id.ivAddToFavorite).visibility == View.VISIBLE }
        assertTrue(LocalStorage.getUser()!!.favoritePlaces.isNullOrEmpty())

        // ibCall starts an ACTION_DIAL intent, which opens the dialer without placing the call
        // itself.
        view<View>(R.id.ibCall).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+34960000001", dial.data.toString())
    }

    @Test
    fun theUnpaidTripsButtonShowsOnlyWithUnpaidTripsAndOpensTheirList() {
        // Hidden while local storage holds no unpaid trip.
        assertEquals(View.GONE, view<View>(R.id.rlUnPaidPaymentsButton).visibility)
        LocalStorage.addUnPaidTrip(TrackingInfo().apply { tripId = "t1" })
        // A trip to pay announced while the screen is shown brings the button at once.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("es.torsator.pidetaxi.tripNeedsToBePaid"))
        StandIn.waitFor { view<View>(R.id.rlUnPaidPaymentsButton).visibility == View.VISIBLE }
        // A freshly built main screen shows the button at once from the stored unpaid trip, with
        // no broadcast needed.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = again.findViewById<View>(R.id.rlUnPaidPaymentsButton)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals(UnpaidTripsListActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun theConfirmedPickupOpensOptionsAndThePaymentSheet() {
        // Both controls stay disabled until a pickup is confirmed.
        assertTrue(!view<View>(R.id.tvOptions).isEnabled && !view<View>(R.id.paymentLayout).isEnabled)
        confirmPickup()
        assertTrue(view<View>(R.id.tvOptions).isEnabled)

        view<View>(R.id.paymentLayout).performClick()
        var sheet = sheet(main)
        sheet.findViewById<View>(R.id.paymentCreditInTaxiTv).performClick()
        // Choosing credit in taxi is shown in the payment label.
        StandIn.waitFor { view<TextView>(R.id.tvPayment).text == main.getString(R.string.payment_method_credit_in_taxi) }

        view<View>(R.id.paymentLayout).performClick()
        sheet = sheet(main)
        sheet.findViewById<View>(R.id.addPaymentMethodTv).performClick()
        // The add-payment entry leaves the sheet for the app's payment methods screen.
        assertEquals(AppPaymentMethodsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun theRadarPushBringsTheNearbyTaxisOfThePickupsCompanyToTheMainScreen() {
        var shown: List<String>? = null
        // Observed with main as owner, so updates arrive only while that screen is at least
        // started.
        RadarLiveData.instance.observe(main) { vehicles -> shown = vehicles.map { it.id!! } }
        // A radar tick: the pickup and the map's visible region.
        MainPresenter().apply { attachView(main) }.getVehicles(39.4697, -0.3774, 39.455, -0.395, 39.490, -0.355)
        // The vehicles arrive by push, so nothing reaches RadarLiveData until a delivery goes out.
        StandIn.waitFor { FcmStandIn.deliver("u1").isNotEmpty() }
        StandIn.waitFor { shown != null }
        // Only v1 and v2 are listed, in that order.
        assertEquals(listOf("v1", "v2"), shown)
    }

    /**
     * Taxi on the fly with the device at a point geocoded on [street] (null: one without a street name): company c1
     * chosen, taxi [taxi] entered; returns the screen once its subscriber accounts sheet shows.
     */
    private fun taxiOnTheFly(taxi: String, street: String? = "Plaza del Ayuntamiento"): TaxiOnTheFlyActivity {
        // Adds s1 to u1's active subscribers, then signs in again so the local user carries it.
        Store.account("u1").activeSubscriberIds += "s1"
        StandIn.signIn()
        // Opened over the main screen, which pauses.
        screen.pause()
        val totf = Robolectric.buildActivity(TaxiOnTheFlyActivity::class.java).setup().get()
        // The device's location, geocoded.
        totf.onAreaDataReceived(geocoded(39.4697, -0.3774, street, "1"), LatLng(39.4697, -0.3774))
        // Reopens the company chooser on each try until its list has loaded its single entry.
        StandIn.waitFor {
            totf.findViewById<View>(R.id.tvChooseCompany).performClick()
            (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.listView?.adapter?.count == 1
        }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        // Tapping item 0 sets the chooser label to that company's name.
        assertEquals("Radio Taxi Valencia", totf.findViewById<TextView>(R.id.tvChooseCompany).text.toString())
        totf.findViewById<EditText>(R.id.etTaxiId).setText(taxi)
        totf.findViewById<View>(R.id.btnContinue).performClick()
        // The sheet is found by its class name, which serves as its tag.
        StandIn.waitFor { totf.supportFragmentManager.findFragmentByTag(TOTFSubscribersBottomSheet::class.java.name)?.view != null }
        return totf
    }

    /** The subscriber accounts listed in the screen's sheet. */
    private fun accounts(totf: TaxiOnTheFlyActivity): RecyclerView = totf.supportFragmentManager
        .findFragmentByTag(TOTFSubscribersBottomSheet::class.java.name)!!.requireView().findViewById(R.id.rvAvailableSubscriberAccounts)

    /** Waits for the screen's trip to be booked (its id back from the backend), and returns it as the backend stores it. */
    private fun booked(totf: TaxiOnTheFlyActivity): com.google.gson.JsonObject {
        // Also waits for the progress overlay to hide, so the screen has handled the backend's
        // answer before the trip is read.
        StandIn.waitFor { Store.trips.isNotEmpty() && totf.findViewById<View>(R.id.rlProgressOverlay).visibility == View.GONE }
        // single fails if more than one trip was stored, so each test that calls this must book
        // exactly once.
        return Store.trips.values.single()
    }

    @Test
    fun taxiOnTheFlyBooksTheTaxiOnASubscriberAccountAfterItsRulesTracksItAndEndsWhereNoCompanyOffersIt() {
        // The screen may refresh its accounts sheet before the sheet has first resumed.
        TOTFSubscribersBottomSheet.newInstance(null, "c1").updateSubscriberData("c1", listOf())
        // A null street gives a location with no street name, which brings up
        // StreetNameBottomSheet later.
        var totf = taxiOnTheFly("101", street = null)
        assertEquals(1, accounts(totf).adapter!!.itemCount)
        row(accounts(totf)).performClick()
        // The account's rules ask for an authorization code; its default cost center is taken.
        val rules = ShadowDialog.getLatestDialog()
        // Confirming without a code marks the field required and also shows the all-data message.
        rules.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(totf.getString(R.string.label_required), rules.findViewById<EditText>(R.id.etAuthCode).error)
        assertTrue(shown(totf.getString(R.string.msg_all_data_are_required)))
        rules.findViewById<EditText>(R.id.etAuthCode).setText("AUT-9")
        rules.findViewById<View>(R.id.btnConfirm).performClick()
        // The location has no street name: it is asked before booking.
        StandIn.waitFor { totf.supportFragmentManager.findFragmentByTag(StreetNameBottomSheet::class.java.name)?.view != null }
        // The street typed here replaces the missing one in the trip's pickup address.
        val street = totf.supportFragmentManager.findFragmentByTag(StreetNameBottomSheet::class.java.name)!!.requireView()
        street.findViewById<EditText>(R.id.streetNameEt).setText("Plaza del Ayuntamiento")
        street.findViewById<View>(R.id.addStreetName).performClick()
        val trip = booked(totf)
        // The stored trip carries the typed street, the trip type, the subscriber, the code and
        // the account's default cost center.
        assertEquals("Plaza del Ayuntamiento", trip.getAsJsonObject("pickupAddress").get("streetName").asString)
        assertEquals("taxiOnTheFly", trip.get("tripType").asString)
        assertEquals("ACME-001", trip.get("subscriberId").asString)
        assertEquals("AUT-9", trip.getAsJsonObject("tripSubscriberConfig").get("authorizationCode").asString)
        assertEquals("Marketing", trip.getAsJsonObject("tripSubscriberConfig").get("costCenterName").asString)

        // The booking push takes the screen to tracking, where the taxi entered comes.
        StandIn.waitFor { FcmStandIn.deliver("u1").isNotEmpty() }
        // Waits until the screen has started an activity after the push.
        StandIn.waitFor { shadowOf(totf).peekNextStartedActivity() != null }
        val started = shadowOf(totf).nextStartedActivity
        assertEquals(TrackingActivity::class.java.name, started.component!!.className)
        // The tracking intent carries the id the backend gave the trip.
        assertEquals(trip.get("id").asString, started.getStringExtra("tripId"))
        TrackingTest.runningTask()
        val tracking = Robolectric.buildActivity(TrackingActivity::class.java, started).setup().get()
        // Tracking is ready once it shows the driver's name.
        StandIn.waitFor { tracking.findViewById<TextView>(R.id.tvDriveName).text.toString() == "Jose Martinez" }

        // A new screen at a point where no company offers taxi on the fly shows
        // msg_there_is_no_taxi_on_the_fly_in_this_area.
        totf = Robolectric.buildActivity(TaxiOnTheFlyActivity::class.java).setup().get()
        totf.onAreaDataReceived(geocoded(40.4168, -3.7038, "Puerta del Sol", "1"), LatLng(40.4168, -3.7038))
        StandIn.waitFor { shown(totf.getString(R.string.msg_there_is_no_taxi_on_the_fly_in_this_area)) }
    }

    @Test
    fun taxiOnTheFlyAsksForTheDestinationTheRulesRequireAndAMissingStreetNameAndEndsOnAFailedBooking() {
        // An account whose rules require a destination, and a location geocoded without a street name.
        Store.seed.getAsJsonArray("subscriberAccounts")[0].asJsonObject.getAsJsonObject("rules").apply {
            // With no authorization code needed and a destination required, tapping the account
            // opens the configuration screen instead of the rules dialog.
            addProperty("isAuthorizationCodeRequired", false); addProperty("isToAddressRequired", true)
        }
        val totf = taxiOnTheFly("101", street = null)
        row(accounts(totf)).performClick()
        // The trip configuration screen asks for the destination and hands it back.
        val configuration = shadowOf(totf).nextStartedActivityForResult
        shadowOf(totf).nextStartedActivity
        assertEquals(SubscriberConfigurationsActivity::class.java.name, configuration.intent.component!!.className)
        // The result wraps its data in a bundle under "bundle": an empty subscriberConfig and the
        // destination as JSON.
        shadowOf(totf).receiveResult(configuration.intent, Activity.RESULT_OK, android.content.Intent().putExtra("bundle", android.os.Bundle().apply {
            putString("subscriberConfig", "{}")
            putString("destinationAddress", com.google.gson.Gson().toJson(es.torsator.pidetaxi.trips.Rides.address("Calle de Colon", 39.4702, -0.3718)))
        }))
        // The missing street name is asked only after the configuration result has come back.
        StandIn.waitFor { totf.supportFragmentManager.findFragmentByTag(StreetNameBottomSheet::class.java.name)?.view != null }
        val sheet = totf.supportFragmentManager.findFragmentByTag(StreetNameBottomSheet::class.java.name)!!.requireView()
        sheet.findViewById<EditText>(R.id.streetNameEt).setText("Plaza del Ayuntamiento")
        sheet.findViewById<View>(R.id.addStreetName).performClick()
        val trip = booked(totf)
        assertEquals("Plaza del Ayuntamiento", trip.getAsJsonObject("pickupAddress").get("streetName").asString)
        // The destination from the configuration result reaches the stored trip.
        assertEquals("Calle de Colon", trip.getAsJsonObject("destinationAddress").get("streetName").asString)

        // The dispatcher turns the booking down: a failure push comes in place of the booking's own (for a blocked
        // user, then for any other reason).
        Pushes.take("u1")
        Pushes.queue("u1", "tripBooked", false, "tripId" to trip.get("id").asString, "errorCode" to "6009")
        // The second failure has no errorCode, and both failures' messages must be shown.
        Pushes.queue("u1", "tripBooked", false, "tripId" to trip.get("id").asString)
        StandIn.waitFor { FcmStandIn.deliver("u1").isNotEmpty() }
        StandIn.waitFor { shown(totf.getString(R.string.error_booking_failed_user_blocked)) && shown(totf.getString(R.string.error_booking_failed)) }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button on the latest dialog ends the screen, and nothing else is started.
        StandIn.waitFor { totf.isFinishing }
        assertEquals(null, shadowOf(totf).peekNextStartedActivity())
    }

    @Test
    fun aCardTakesTheCompanysPromoCodeAndItsPrepaidFixedPriceGoesToThePayScreen() {
        Store.account("u1").cards += com.google.gson.Gson().fromJson("""{"id":"cc1","type":"creditCard","name":"Ana",
            "data":{"cardBrand":"VISA","cardType":"Visa","expirationDate":"12/39","cardNumberLastThreeDigits":"321"}}""", com.google.gson.JsonObject::class.java)
        // Signs in again so the local user holds the card added to Store.
        StandIn.signIn()
        confirmPickup()
        view<View>(R.id.paymentLayout).performClick()
        val sheet = sheet(main)
        row(sheet.findViewById(R.id.creditCardPaymentMethodsRv)).performClick()
        StandIn.waitFor { view<View>(R.id.tvAddPromo).visibility == View.VISIBLE }

        view<View>(R.id.tvAddPromo).performClick()
        val promo = ShadowDialog.getLatestDialog()
        promo.findViewById<EditText>(R.id.etPromoCode).setText("WELCOME")
        promo.findViewById<View>(R.id.tvAddPromo).performClick()
        // WELCOME is refused with the invalid-promo error on the field, while WELCOME5 activates.
        assertEquals(main.getString(R.string.error_invalid_promo_code), promo.findViewById<EditText>(R.id.etPromoCode).error)
        promo.findViewById<EditText>(R.id.etPromoCode).setText("WELCOME5")
        promo.findViewById<View>(R.id.tvAddPromo).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.tvPromoActivated).visibility)

        searchDestination("Colon")
        view<View>(R.id.rbFixedPrice).performClick()
        // The fixed-price choice changes the estimate label.
        StandIn.waitFor { view<TextView>(R.id.estimationLabel).text == main.getString(R.string.label_fixed_price) }
        view<View>(R.id.btnRideNow).performClick()
        StandIn.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        // A prepaid fixed price leads to the pay-before-tracking screen instead of tracking.
        assertEquals(PayBeforeTrackingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
