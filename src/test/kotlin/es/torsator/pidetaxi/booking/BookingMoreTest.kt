/*
 * Drives MainActivity and SearchLocationActivity under Robolectric to check how the pickup is
 * chosen: by device location, by a company's points of interest and by text search. It also covers
 * the favorites list on the search screen and how the options sheet reaches the trip request.
 * Tests that seed Store do so before calling open, which signs in and builds the main screen.
 * openSearch builds the search activity from the intent the main screen started, and
 * takeFirstSuggestion hands the search result back through receiveResult. Outcomes are checked on
 * views, in local storage and in what Store holds afterwards.
 */
package es.torsator.pidetaxi.booking

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.location.LocationManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.StandIn.row
import es.torsator.pidetaxi.screens.location.LocationFragment
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.searchlocation.google.search.SearchLocationActivity
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.PrefUtils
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

/**
 * Booking on the main screen (issue 9): the pickup by my location, by a company's points of interest and by
 * search, favorites on the search screen, and the options sheet.
 */
@RunWith(RobolectricTestRunner::class)
class BookingMoreTest {
    /**
     * Set only by open, so every test must call open before any view lookup.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Signing in is left to open, which lets tests seed Store between start and sign-in.
        StandIn.start()
    }

    @After
    fun tearDown() = StandIn.stop()

    private fun open() {
        StandIn.signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Looks only in the main screen. Views of the search activity and of sheets are looked up on
     * those directly.
     */
    private fun <T : View> view(id: Int): T = main.findViewById(id)

    /**
     * Matches the platform message view of every dialog shown so far, not only the visible one, so
     * an earlier dialog with the same text also satisfies it.
     */
    private fun shown(message: String) =
        ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }

    /** Runs the looper for [ms] while nothing is expected to happen. */
    private fun idle(ms: Long) {
        // The condition turns true only after ms of wall-clock time, so waitFor keeps running for
        // that long and any delayed callback due in that span runs.
        val end = System.currentTimeMillis() + ms
        StandIn.waitFor { System.currentTimeMillis() >= end }
    }

    /** Taps [card] on the main screen, checks it opens the search for [requestCode], and returns the search screen. */
    private fun openSearch(card: Int, requestCode: Int): Pair<android.content.Intent, SearchLocationActivity> {
        view<View>(card).performClick()
        // The request code tells which field the result fills: the tests pass 3 for the pickup
        // card and 4 for the destination card.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        // Pops the same intent from the started-activity queue, so a later peek or next sees only
        // what starts afterwards.
        shadowOf(main).nextStartedActivity
        // The search activity is built from the exact intent the main screen started, so it gets
        // the same extras.
        return started.intent to Robolectric.buildActivity(SearchLocationActivity::class.java, started.intent).setup().get()
    }

    /** Types [text] on the search screen and takes the first suggestion back to the main screen. */
    private fun takeFirstSuggestion(intent: android.content.Intent, search: SearchLocationActivity, text: String) {
        search.findViewById<EditText>(R.id.etSearch).setText(text)
        val list = search.findViewById<RecyclerView>(R.id.rvLocationList)
        // Waits until the adapter holds at least two rows before tapping the first.
        StandIn.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        row(list, 0).performClick()
        // The result is read only once the screen is finishing, which is after it has set
        // RESULT_OK.
        StandIn.waitFor { search.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        // Activities built separately under Robolectric do not pass results to each other, so the
        // result is delivered by hand with the original request intent.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
    }

    @Test
    fun thePickupIsChosenBySearchingThreeOrMoreLetters() {
        open()
        val (intent, search) = openSearch(R.id.rlMyLocation, 3)
        search.findViewById<EditText>(R.id.etSearch).setText("Co")
        // With only two letters typed nothing is searched: after 1.5 s the suggestion list is
        // still empty.
        idle(1500)
        assertEquals(0, search.findViewById<RecyclerView>(R.id.rvLocationList).adapter!!.itemCount)

        takeFirstSuggestion(intent, search, "Colon")
        // The pickup label now holds the chosen suggestion's text.
        assertTrue(view<TextView>(R.id.tvCurrentLocation).text.contains("Colon"))
        view<View>(R.id.btnRideNow).performClick()
        // The pickup counts as confirmed once the call button shows.
        StandIn.waitFor { view<View>(R.id.rlCallButton).visibility == View.VISIBLE }
    }

    /**
     * Builds a favorite as the JSON Store keeps. Every favorite made here shares one address and
     * differs only in id and name.
     */
    private fun favorite(id: String, name: String) = com.google.gson.Gson().fromJson("""{"id":"$id","name":"$name",
        "address":{"streetName":"Calle de Colon","buildingNumber":"1","location":{"latitude":39.4699,"longitude":-0.3703}}}""", com.google.gson.JsonObject::class.java)

    @Test
    fun favoritesAreListedRenamedWithAFreeNameOnlyDeletedAndTakenAsThePickupOnTheSearchScreen() {
        // The two favorites exist before sign-in, so the search screen lists both from the start.
        Store.account("u1").favorites += listOf(favorite("f1", "Casa"), favorite("f2", "Trabajo"))
        open()
        val (intent, search) = openSearch(R.id.rlMyLocation, 3)
        val list = search.findViewById<RecyclerView>(R.id.rvFavoritePlaces)
        assertEquals(2, list.adapter!!.itemCount)

        // Opens the edit sheet on the first row each time, so both renames apply to the same
        // favorite.
        fun rename(to: String) {
            row(list, 0).findViewById<View>(R.id.btnEdit).performClick()
            val sheet = sheet(search)
            sheet.findViewById<EditText>(R.id.favoriteNameEt).setText(to)
            sheet.findViewById<View>(R.id.addFavoriteBtn).performClick()
        }
        // A name that another favorite already has is refused with the not-unique message.
        rename("Trabajo")
        StandIn.waitFor { shown(search.getString(R.string.error_favorite_place_name_not_unique)) }
        rename("Casa nueva")
        StandIn.waitFor { row(list, 0).findViewById<TextView>(R.id.tvPlaceName).text == "Casa nueva" }
        // The rename reaches the stored user too, and the order is unchanged.
        assertEquals(listOf("Casa nueva", "Trabajo"), LocalStorage.getUser()!!.favoritePlaces!!.map { it.name })

        // Tapping the selected star asks for confirmation. In that dialog the negative button is
        // the one that deletes, since the list then drops to one.
        row(list, 1).findViewById<View>(R.id.ivFavSelected).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        StandIn.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Casa nueva"), LocalStorage.getUser()!!.favoritePlaces!!.map { it.name })

        // The favorite taken as the pickup.
        row(list, 0).performClick()
        // Tapping the row sets the search result, which is delivered by hand as in
        // takeFirstSuggestion.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        assertEquals("Casa nueva", view<TextView>(R.id.tvCurrentLocation).text.toString())
        // A pickup taken from a favorite shows the remove-from-favorites icon.
        assertEquals(View.VISIBLE, view<View>(R.id.ivRemoveFromFavorite).visibility)
    }

    @Test
    fun theOptionsChosenReachTheTripRequest() {
        open()
        (main.supportFragmentManager.findFragmentById(R.id.map) as LocationFragment).onAreaDataReceived(
            geocoded(39.4697, -0.3774, "Plaza del Ayuntamiento", "1"), LatLng(39.4697, -0.3774))
        // The geocoded answer is handed in directly, as a map drag would. tvOptions becomes
        // enabled only after the pickup is confirmed.
        view<View>(R.id.btnRideNow).performClick()
        StandIn.waitFor { view<View>(R.id.tvOptions).isEnabled }

        view<View>(R.id.tvOptions).performClick()
        val sheet = sheet(main)
        (row(sheet.findViewById(R.id.preferencesRv), 0).findViewById<CheckBox>(R.id.preferenceCb)).isChecked = true
        // The first preference is checked and the notes have surrounding spaces. The stored trip
        // must hold "Pet friendly" and the trimmed "Portal azul".
        sheet.findViewById<EditText>(R.id.notesEt).setText(" Portal azul ")
        sheet.findViewById<View>(R.id.continueBtn).performClick()

        val (intent, search) = openSearch(R.id.cvDestination, 4)
        takeFirstSuggestion(intent, search, "Colon")
        view<View>(R.id.btnRideNow).performClick()
        StandIn.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(TrackingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The last trip in Store is the one just requested.
        val trip = Store.trips.values.last()
        assertEquals("Portal azul", trip.get("remarks").asString)
        assertEquals("Pet friendly", trip.getAsJsonArray("vehiclePreferences")[0].asJsonObject.get("name").asString)
    }

    @Test
    fun thePickupIsMyLocationOrAPointOfInterestOfItsCompanyPagedFromTheBackend() {
        // c1 gets more points of interest than one page holds.
        Store.company("c1")!!.getAsJsonArray("pois").apply {
            (1..9).forEach { add(com.google.gson.JsonParser().parse("""{"name":"Parada $it","lat":39.47,"lng":-0.37}""")) }
        }
        // Nine points are added to c1 beforehand. The full list later counts 12, while the first
        // wait below needs only 10.
        open()
        val map = main.supportFragmentManager.findFragmentById(R.id.map) as LocationFragment
        // With the location off, my location asks to turn it on.
        val locationManager = main.getSystemService(LocationManager::class.java)
        // With GPS off, tapping the location button shows the gps_enable dialog instead of
        // locating.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        view<View>(R.id.bLocation).performClick()
        assertTrue(shown(main.getString(R.string.gps_enable)))

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With GPS on and both location permissions granted, the same tap goes on to locating.
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        view<View>(R.id.bLocation).performClick()
        // The device's fix, as the location service hands it (a 0,0 fix is no fix), then its geocoded address.
        map.onLocationChange(0.0, 0.0)
        // A 0,0 fix is dropped, so nothing is saved under lastLocation.
        assertEquals("", PrefUtils.getSavedString("lastLocation"))
        map.onLocationChange(39.4697, -0.3774)
        // A usable fix is saved in preferences as text that holds its latitude.
        assertTrue(PrefUtils.getSavedString("lastLocation").contains("39.4697"))
        map.onAreaDataReceived(geocoded(39.4697, -0.3774, "Plaza del Ayuntamiento", "1"), LatLng(39.4697, -0.3774))
        assertTrue(view<TextView>(R.id.tvCurrentLocation).text.contains("Plaza del Ayuntamiento"))

        // The points of interest of the company serving my location, page after page, filtered by name.
        val (intent, search) = openSearch(R.id.rlMyLocation, 3)
        // The second tab belongs to poiFragment, whose view exists only once the tab is selected.
        search.findViewById<TabLayout>(R.id.addressPoiLayout).getTabAt(1)!!.select()
        StandIn.waitFor { search.poiFragment.view != null }
        val pois = search.poiFragment.requireView().findViewById<RecyclerView>(R.id.poiRv)
        // Waits for at least 10 rows before filtering, while later pages may still be loading.
        StandIn.waitFor { (pois.adapter?.itemCount ?: 0) >= 10 }
        // A search typed before the next page comes applies to that page too.
        search.findViewById<EditText>(R.id.etSearch).setText("norte")
        StandIn.waitFor { pois.adapter!!.itemCount == 1 }
        // Binds the first row. The 1.5 s idle after it checks that a later page does not bring
        // back points that fail the filter.
        row(pois, 0)
        idle(1500)
        assertEquals(1, pois.adapter!!.itemCount)
        search.findViewById<EditText>(R.id.etSearch).setText("")
        // With the filter cleared every loaded point shows: 12 in all.
        StandIn.waitFor { pois.adapter!!.itemCount == 12 }
        search.findViewById<EditText>(R.id.etSearch).setText("norte")
        StandIn.waitFor { pois.adapter!!.itemCount == 1 }
        row(pois, 0).performClick()
        // The tap geocodes the point of interest on the device: its answer handed to the tab.
        search.poiFragment.onAreaDataReceived(geocoded(39.4665, -0.3774, "Calle de Xativa", "24"), LatLng(39.4665, -0.3774))
        // The search screen finishes as soon as the geocoded answer reaches the tab.
        assertTrue(search.isFinishing)
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        // The pickup label takes the point's name, not the geocoded street.
        assertEquals("Estacion del Norte", view<TextView>(R.id.tvCurrentLocation).text.toString())
        view<View>(R.id.btnRideNow).performClick()
        StandIn.waitFor { view<View>(R.id.rlCallButton).visibility == View.VISIBLE }

        // The map dragged just before the screen goes: the hint, due back 2 s later, has no view to show in.
        val other = Robolectric.buildActivity(MainActivity::class.java).setup()
        (other.get().supportFragmentManager.findFragmentById(R.id.map) as LocationFragment).onMapIdle()
        other.pause().stop().destroy()
        // Outlasts the 2 s delay, so the test fails if the delayed hint throws on the destroyed
        // screen.
        idle(2500)
    }

    @Test
    fun aSuggestionIsSavedAsANamedFavoriteUpToTen() {
        // The account starts with nine favorites, so the suggestion saved here is the tenth.
        Store.account("u1").favorites += (1..9).map { favorite("f$it", "Sitio $it") }
        open()
        val (_, search) = openSearch(R.id.rlMyLocation, 3)
        search.findViewById<EditText>(R.id.etSearch).setText("Colon")
        val suggestions = search.findViewById<RecyclerView>(R.id.rvLocationList)
        StandIn.waitFor { (suggestions.adapter?.itemCount ?: 0) > 1 }
        // The star on a suggestion opens the naming sheet.
        row(suggestions, 0).findViewById<View>(R.id.ivFav).performClick()
        val sheet = sheet(search)
        // Without a name nothing is saved and the sheet stays.
        sheet.findViewById<View>(R.id.addFavoriteBtn).performClick()
        // Gives the empty-name tap time to act. Afterwards the sheet must still be there and Store
        // unchanged at nine.
        idle(300)
        assertTrue(search.supportFragmentManager.fragments.any { it is DialogFragment })
        assertEquals(9, Store.account("u1").favorites.size)
        sheet.findViewById<EditText>(R.id.favoriteNameEt).setText("Gimnasio")
        sheet.findViewById<View>(R.id.addFavoriteBtn).performClick()

        val favorites = search.findViewById<RecyclerView>(R.id.rvFavoritePlaces)
        // The new favorite shows as the tenth row once it is saved.
        StandIn.waitFor { favorites.adapter!!.itemCount == 10 }
        val saved = Store.account("u1").favorites.last()
        assertEquals("Gimnasio", saved.get("name").asString)
        assertTrue(saved.getAsJsonObject("address").get("streetName").asString.contains("Colon"))
        assertEquals("Gimnasio", LocalStorage.getUser()!!.favoritePlaces!!.last().name)

        // An eleventh is refused with the app's message.
        StandIn.waitFor { search.supportFragmentManager.fragments.none { it is DialogFragment } }
        row(suggestions, 0).findViewById<View>(R.id.ivFav).performClick()
        StandIn.waitFor { shown(search.getString(R.string.msg_reached_max_num_places)) }
        // At the limit no naming sheet opens at all, only the message.
        assertTrue(search.supportFragmentManager.fragments.none { it is DialogFragment })
        assertEquals(10, Store.account("u1").favorites.size)
    }
}
