package es.torsator.pidetaxi.booking

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.screens.location.LocationFragment
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.searchlocation.google.search.SearchLocationActivity
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.server.Store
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
import java.util.Locale

/** Booking on the main screen (issue 9): the search screen's pickup and favorites, and the options sheet. */
@RunWith(RobolectricTestRunner::class)
class BookingMoreTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        StandIn.start()
    }

    @After
    fun tearDown() = StandIn.stop()

    private fun open() {
        StandIn.signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun <T : View> view(id: Int): T = main.findViewById(id)

    private fun shown(message: String) =
        ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }

    /** Runs the looper for [ms] while nothing is expected to happen. */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        StandIn.waitFor { System.currentTimeMillis() >= end }
    }

    /** The list's row at [position], laid out as on screen. */
    private fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps [card] on the main screen, checks it opens the search for [requestCode], and returns the search screen. */
    private fun openSearch(card: Int, requestCode: Int): Pair<android.content.Intent, SearchLocationActivity> {
        view<View>(card).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        shadowOf(main).nextStartedActivity
        return started.intent to Robolectric.buildActivity(SearchLocationActivity::class.java, started.intent).setup().get()
    }

    /** Types [text] on the search screen and takes the first suggestion back to the main screen. */
    private fun takeFirstSuggestion(intent: android.content.Intent, search: SearchLocationActivity, text: String) {
        search.findViewById<EditText>(R.id.etSearch).setText(text)
        val list = search.findViewById<RecyclerView>(R.id.rvLocationList)
        StandIn.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        row(list, 0).performClick()
        StandIn.waitFor { search.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
    }

    @Test
    fun thePickupIsChosenBySearchingThreeOrMoreLetters() {
        open()
        val (intent, search) = openSearch(R.id.rlMyLocation, 3)
        search.findViewById<EditText>(R.id.etSearch).setText("Co")
        idle(1500)
        assertEquals(0, search.findViewById<RecyclerView>(R.id.rvLocationList).adapter!!.itemCount)

        takeFirstSuggestion(intent, search, "Colon")
        assertTrue(view<TextView>(R.id.tvCurrentLocation).text.contains("Colon"))
        view<View>(R.id.btnRideNow).performClick()
        StandIn.waitFor { view<View>(R.id.rlCallButton).visibility == View.VISIBLE }
    }

    private fun favorite(id: String, name: String) = com.google.gson.Gson().fromJson("""{"id":"$id","name":"$name",
        "address":{"streetName":"Calle de Colon","buildingNumber":"1","location":{"latitude":39.4699,"longitude":-0.3703}}}""", com.google.gson.JsonObject::class.java)

    @Test
    fun favoritesAreListedRenamedWithAFreeNameOnlyDeletedAndTakenAsThePickupOnTheSearchScreen() {
        Store.account("u1").favorites += listOf(favorite("f1", "Casa"), favorite("f2", "Trabajo"))
        open()
        val (intent, search) = openSearch(R.id.rlMyLocation, 3)
        val list = search.findViewById<RecyclerView>(R.id.rvFavoritePlaces)
        assertEquals(2, list.adapter!!.itemCount)

        fun rename(to: String) {
            row(list, 0).findViewById<View>(R.id.btnEdit).performClick()
            StandIn.waitFor { search.supportFragmentManager.fragments.any { it is DialogFragment && it.view != null } }
            val sheet = search.supportFragmentManager.fragments.last { it is DialogFragment }.requireView()
            sheet.findViewById<EditText>(R.id.favoriteNameEt).setText(to)
            sheet.findViewById<View>(R.id.addFavoriteBtn).performClick()
        }
        rename("Trabajo")
        StandIn.waitFor { shown(search.getString(R.string.error_favorite_place_name_not_unique)) }
        rename("Casa nueva")
        StandIn.waitFor { row(list, 0).findViewById<TextView>(R.id.tvPlaceName).text == "Casa nueva" }
        assertEquals(listOf("Casa nueva", "Trabajo"), LocalStorage.getUser()!!.favoritePlaces!!.map { it.name })

        row(list, 1).findViewById<View>(R.id.ivFavSelected).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        StandIn.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Casa nueva"), LocalStorage.getUser()!!.favoritePlaces!!.map { it.name })

        // The favorite taken as the pickup.
        row(list, 0).performClick()
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        assertEquals("Casa nueva", view<TextView>(R.id.tvCurrentLocation).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.ivRemoveFromFavorite).visibility)
    }

    @Test
    fun theOptionsChosenReachTheTripRequest() {
        open()
        (main.supportFragmentManager.findFragmentById(R.id.map) as LocationFragment).onAreaDataReceived(
            listOf(android.location.Address(Locale("es", "ES")).apply {
                latitude = 39.4697; longitude = -0.3774; thoroughfare = "Plaza del Ayuntamiento"; subThoroughfare = "1"
                locality = "Valencia"; countryName = "Spain"
            }), LatLng(39.4697, -0.3774))
        view<View>(R.id.btnRideNow).performClick()
        StandIn.waitFor { view<View>(R.id.tvOptions).isEnabled }

        view<View>(R.id.tvOptions).performClick()
        StandIn.waitFor { main.supportFragmentManager.fragments.any { it is DialogFragment && it.view != null } }
        val sheet = main.supportFragmentManager.fragments.last { it is DialogFragment }.requireView()
        (row(sheet.findViewById(R.id.preferencesRv), 0).findViewById<CheckBox>(R.id.preferenceCb)).isChecked = true
        sheet.findViewById<EditText>(R.id.notesEt).setText(" Portal azul ")
        sheet.findViewById<View>(R.id.continueBtn).performClick()

        val (intent, search) = openSearch(R.id.cvDestination, 4)
        takeFirstSuggestion(intent, search, "Colon")
        view<View>(R.id.btnRideNow).performClick()
        StandIn.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(TrackingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val trip = Store.trips.values.last()
        assertEquals("Portal azul", trip.get("remarks").asString)
        assertEquals("petFriendly", trip.getAsJsonArray("vehiclePreferences")[0].asJsonObject.get("name").asString)
    }
}
