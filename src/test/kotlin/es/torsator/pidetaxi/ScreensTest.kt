/*
 * Robolectric smoke test of every declared Activity. StandIn starts a stub backend and signs a
 * user in, and one real trip is created so the trip screens get ids the stub knows. Each Activity
 * is then built with its extras, run through its lifecycle and destroyed. Failures are gathered
 * rather than thrown, so a single run reports every broken screen.
 */
package es.torsator.pidetaxi

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.gson.Gson
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.Location
import es.torsator.pidetaxi.entities.RegisterRequest
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.SubscriberRules
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.network.manager.TripsApiManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Every Activity that the manifest declares opens, with the extras that its callers give it.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Runs before each test, so every test starts against a fresh stub server, with no stored data
     * and with the shared LiveData reset.
     */
    @Before
    fun setUp() = StandIn.start()

    @After
    fun tearDown() = StandIn.stop()

    @Test
    fun everyDeclaredActivityOpensWithItsCallersExtras() {
        // Stores the login and the user before any screen opens.
        StandIn.signIn()
        val pickup = Address().apply {
            location = Location(39.4699, -0.3763); streetName = "Calle de Colon"; buildingNumber = "1"; cityName = "Valencia"
        }
        // This runs outside the try below, so a failing request or a null entity (the !!) fails
        // the whole test rather than one screen.
        val tripId = TripsApiManager.createTrip(CreateTripRequest().apply {
            companyId = "c1"; bookingType = 0; pickupAddress = pickup; paymentMethod = "cash"
        }).blockingFirst().entity!!
        // The company JSON comes from the stub's own details for this trip, so it matches what the
        // server holds.
        val company = Gson().toJson(TripsApiManager.getTripDetails(tripId).blockingFirst().entity!!.tripCompany)
        // The trip id goes in both as a top-level extra and inside the "bundle" extra.
        val tripExtras: Intent.() -> Unit = {
            putExtra("tripId", tripId); putExtra("company", company); putExtra("paymentMethod", "cash")
            putExtra("finalPrice", "12.50"); putExtra("currencySymbol", "€"); putExtra("currencyIso", "EUR")
            putExtra("driverName", "Pedro"); putExtra("pickupAddress", Gson().toJson(pickup))
            putBundle("tripId" to tripId)
        }
        // Keyed by the Activity's simple name; an Activity missing from this map is opened with no
        // extras at all.
        val extras: Map<String, Intent.() -> Unit> = mapOf(
            "SMSActivationActivity" to { putBundle("email" to StandIn.EMAIL) },
            "EmailActivationActivity" to { putBundle("email" to StandIn.EMAIL) },
            "RegistrationInfoActivity" to {
                // This Bundle is built by hand because putBundle can only hold strings, and this
                // screen also needs a Parcelable RegisterRequest.
                putExtra("bundle", Bundle().apply {
                    putString("email", "new@pidetaxi.test"); putParcelable("registerRequest", RegisterRequest().apply { email = "new@pidetaxi.test" })
                })
            },
            "RegisterActivity" to {
                putExtra("bundle", Bundle().apply { putParcelable("registerRequest", RegisterRequest().apply { email = "new@pidetaxi.test" }) })
            },
            "TaxProfileDetailsActivity" to { putBundle("taxData" to Gson().toJson(TaxData().apply { taxId = "B12345678"; country = "ES" })) },
            "SubscriberDetailsActivity" to { putBundle("subscriberAccount" to Gson().toJson(SubscriberDataAccount(subscriberName = "Acme"))) },
            "SubscriberAccountInfoActivity" to { putBundle("subscriberAccount" to Gson().toJson(SubscriberDataAccount(subscriberName = "Acme"))) },
            "SubscriberConfigurationsActivity" to {
                // The same JSON is given as both subscriberInfo and subscriberAccount.
                val account = Gson().toJson(SubscriberDataAccount(subscriberName = "Acme", rules = SubscriberRules()))
                putBundle("companyId" to "c1", "pickupAddress" to Gson().toJson(pickup), "subscriberInfo" to account, "subscriberAccount" to account)
            },
            "SubscriberEmailVerificationActivity" to { putBundle("subscriberEmail" to StandIn.EMAIL) },
            "SecurePaymentActivity" to { putBundle("securePaymentUrl" to "${System.getProperty("pidetaxi.baseUrl")}stub/secure") },
            "TripDetailsActivity" to tripExtras,
            "TrackingActivity" to tripExtras,
            "ArrivalActivity" to tripExtras,
            "RatingActivity" to { putBundle("tripId" to tripId, "driverName" to "Pedro") },
            "PayActivity" to tripExtras,
            "PayBeforeTrackingActivity" to tripExtras
        )
        val app = RuntimeEnvironment.getApplication()
        // a device lists the app's own task as running
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo()))
        val failures = ArrayList<String>()
        // The Activities are read from the package manager, so a screen added to the manifest is
        // tested without editing this list; the !! fails the test if none are declared.
        for (info in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!) {
            // Class.forName returns Class<*>, hence the unchecked cast that buildActivity needs.
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<out Activity>
            try {
                // apply runs the Intent-receiver lambda from the map, or an empty one.
                val intent = Intent(app, type).apply(extras[type.simpleName] ?: {})
                // setup() takes the Activity through create, start, resume and being made visible.
                val controller = Robolectric.buildActivity(type, intent).setup()
                // The condition turns true only after 500 ms, so the main looper runs for about
                // half a second and the screen's queued and delayed work gets to run before
                // teardown.
                val end = System.currentTimeMillis() + 500
                StandIn.waitFor { System.currentTimeMillis() > end }
                // Tearing down through pause, stop and destroy also runs each screen's cleanup
                // code.
                controller.pause().stop().destroy()
            } catch (e: Throwable) {
                // The first frame whose class starts with "es." points at app code; when there is
                // none, "null" is printed.
                failures += "${type.simpleName}: $e at ${e.stackTrace.firstOrNull { it.className.startsWith("es.") }}"
            }
        }
        // Comparing with an empty string puts every collected message in the assertion output;
        // with no failures the join gives "".
        assertEquals("", failures.joinToString("\n"))
    }

    /**
     * Puts the pairs as strings into a new Bundle under the "bundle" extra. A second call replaces
     * the first bundle, and a repeated key keeps its last value.
     */
    private fun Intent.putBundle(vararg values: Pair<String, String>) {
        putExtra("bundle", Bundle().apply { values.forEach { putString(it.first, it.second) } })
    }
}
