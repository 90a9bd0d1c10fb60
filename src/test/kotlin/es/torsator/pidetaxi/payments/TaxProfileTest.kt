/*
 * Drives the billing-profile screens under Robolectric against the account data held in Store. The
 * first test starts from an empty listing, adds a profile through the add form and checks it in
 * the list and on the details screen, then deletes it. On the add form, the lookup runs when the
 * tax-id field loses focus, and it finds a profile that setUp stored on another account. The
 * second test opens the listing as a picker through the actionRequestInvoice flag and reads the
 * chosen profile back from the result bundle. It then checks that adding a tax id the signed-in
 * account u1 already holds ends in an error dialog.
 */
package es.torsator.pidetaxi.payments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.payments.Ui.row
import es.torsator.pidetaxi.screens.register.countries.CountriesActivity
import es.torsator.pidetaxi.screens.taxprofile.add.AddTaxProfileActivity
import es.torsator.pidetaxi.screens.taxprofile.details.TaxProfileDetailsActivity
import es.torsator.pidetaxi.screens.taxprofile.listing.TaxProfileListActivity
import es.torsator.pidetaxi.stubs.server.Store
import es.torsator.pidetaxi.stubs.server.json
import es.torsator.pidetaxi.utils.CountriesUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Billing (tax) profiles: list, empty state, add (found profile fills the form), details, delete, picker. */
@RunWith(RobolectricTestRunner::class)
class TaxProfileTest {
    /**
     * Application context, used to resolve the expected strings and to build the picker's launch
     * intent.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Builds a profile in the shape the backend stores; businessName is a fixed prefix followed by
     * the country code, which is the exact value the add form's waits compare against.
     */
    private fun profile(taxId: String, country: String) = json("taxId" to taxId, "country" to country, "businessName" to "Acme $country",
        "taxAddress" to json("streetName" to "Rua Augusta", "buildingNumber" to "5", "postalCode" to "1100-053", "city" to "Lisboa", "province" to "Lisboa"))

    @Before
    fun setUp() {
        // StandIn is started before Store is filled, and the u9 profile is added before sign-in,
        // so the signed-in account u1 begins with no profiles while the lookup still has a match
        // to find.
        StandIn.start()
        // a profile that another user of the backend registered
        Store.addAccount("u9", "Other1234", json("id" to "u9", "email" to "other@pidetaxi.test")).taxProfiles += profile("PT501234567", "PT")
        StandIn.signIn()
    }

    /**
     * Pairs with start() in setUp so each test ends what it began.
     */
    @After
    fun tearDown() = StandIn.stop()

    /**
     * Reads a view's text as a plain String; it fails if the id is absent from the layout or is
     * not a TextView.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aProfileFoundByTaxIdAndCountryIsAddedShownAndDeleted() {
        // Kept as an ActivityController rather than the activity alone so the listing can be
        // paused and resumed later to make it fetch again.
        val listing = Robolectric.buildActivity(TaxProfileListActivity::class.java).setup()
        val list = listing.get()
        // With no profile on u1, the empty-state layout only becomes visible once loading
        // finishes, so the test waits before reading its label.
        StandIn.waitFor { list.findViewById<View>(R.id.layoutEmptyState).visibility == View.VISIBLE }
        assertEquals(ctx.getString(R.string.empty_billing_data), list.text(R.id.tvEmptyLabel))
        // The add button starts AddTaxProfileActivity; Robolectric only records the intent, and
        // Ui.next builds the screen from it.
        list.findViewById<View>(R.id.btnAddNew).performClick()

        val add = Ui.next(AddTaxProfileActivity::class.java)
        // The country field opens CountriesActivity for a result; instead of running that screen,
        // the test hands back a result carrying the chosen country as JSON under bundle/country.
        add.findViewById<View>(R.id.countryTv).performClick()
        val portugal = CountriesUtil.getCountriesList().countries.first { it.code == "PT" }
        // The also block checks that the recorded intent targets the country picker before its
        // result is delivered.
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivity.also { assertEquals(CountriesActivity::class.java.name, it.component!!.className) },
            Activity.RESULT_OK, Intent().putExtra("bundle", Bundle().apply { putString("country", Gson().toJson(portugal)) }))
        assertEquals(portugal.countryName, add.text(R.id.countryTv))

        val nif = add.findViewById<EditText>(R.id.nifEt)
        nif.setText("PT501234567")
        // setText alone does not start the lookup; calling the focus listener with hasFocus false
        // imitates leaving the field, which triggers the search by tax id and the selected
        // country.
        nif.onFocusChangeListener.onFocusChange(nif, false)
        StandIn.waitFor { add.text(R.id.businessNameEt) == "Acme PT" }
        // A profile found on the backend leaves the business name field disabled, so the filled
        // name cannot be edited.
        assertFalse(add.findViewById<View>(R.id.businessNameEt).isEnabled)
        add.findViewById<View>(R.id.continueBtn).performClick()
        StandIn.waitFor { add.isFinishing }
        // single() also proves that exactly one profile was linked to u1.
        assertEquals("PT", Store.account("u1").taxProfiles.single().get("country").asString)

        // Pausing and resuming makes the listing load again, so the new profile reaches the
        // RecyclerView.
        listing.pause().resume()
        val rv = list.findViewById<RecyclerView>(R.id.taxProfileRv)
        StandIn.waitFor { rv.adapter?.itemCount == 1 }
        // Ui.row binds a fresh view for row 0, and clicking it runs the row's listener, which
        // starts the details screen.
        rv.row(0).performClick()
        val details = Ui.next(TaxProfileDetailsActivity::class.java)
        assertEquals("PT501234567", details.text(R.id.nifTv))
        assertEquals("Acme PT", details.text(R.id.businessNameTv))
        assertEquals("Lisboa", details.text(R.id.cityTv))

        // A second fresh binding of row 0 provides the delete icon with its listener attached.
        rv.row(0).findViewById<View>(R.id.deleteIv).performClick()
        // On this dialog the negative button is the one that confirms the removal, as the empty
        // store checked below shows.
        Ui.answer(ctx.getString(R.string.msg_are_you_sure_to_remove), DialogInterface.BUTTON_NEGATIVE)
        StandIn.waitFor { list.findViewById<View>(R.id.layoutEmptyState).visibility == View.VISIBLE }
        assertTrue(Store.account("u1").taxProfiles.isEmpty())
    }

    @Test
    fun thePickerReturnsTheProfileAndAProfileHeldAlreadyIsNotAddedTwice() {
        // The ES profile goes straight into u1's stored list, so the picker has one row without
        // using the add form.
        Store.account("u1").taxProfiles += profile("B12345678", "ES")
        // The actionRequestInvoice flag in the bundle extra turns the listing into a picker: the
        // add button is hidden, and tapping a row finishes the screen with a result.
        val picker = Robolectric.buildActivity(TaxProfileListActivity::class.java,
            Intent(ctx, TaxProfileListActivity::class.java).putExtra("bundle", Bundle().apply { putBoolean("actionRequestInvoice", true) })).setup().get()
        val rv = picker.findViewById<RecyclerView>(R.id.taxProfileRv)
        StandIn.waitFor { rv.adapter?.itemCount == 1 }
        assertEquals(View.GONE, picker.findViewById<View>(R.id.btnAddNew).visibility)
        rv.row(0).performClick()
        assertTrue(picker.isFinishing)
        // The result carries the picked profile as TaxData JSON under bundle/taxData.
        val picked = Gson().fromJson(shadowOf(picker).resultIntent.getBundleExtra("bundle")!!.getString("taxData"), TaxData::class.java)
        assertEquals("B12345678", picked.taxId)

        // the same tax id in the default country (Spain) again
        val add = Robolectric.buildActivity(AddTaxProfileActivity::class.java).setup().get()
        val nif = add.findViewById<EditText>(R.id.nifEt)
        nif.setText("B12345678")
        // Leaving the field runs the same lookup as before; no country is picked, so the form's
        // default country is used.
        nif.onFocusChangeListener.onFocusChange(nif, false)
        StandIn.waitFor { add.text(R.id.businessNameEt) == "Acme ES" }
        add.findViewById<View>(R.id.continueBtn).performClick()
        // Continuing with a profile the account already holds shows the already-linked error, and
        // the form stays open.
        StandIn.waitFor { Ui.message() == ctx.getString(R.string.error_tax_profile_already_linked) }
        assertFalse(add.isFinishing)
        // The store still holds only the profile added at the start of the test.
        assertEquals(1, Store.account("u1").taxProfiles.size)
    }
}
