package es.torsator.pidetaxi.utils

import android.widget.EditText
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.utils.extensions.ValidationType
import es.torsator.pidetaxi.utils.extensions.isValidCharacters
import es.torsator.pidetaxi.utils.extensions.isValidEmail
import es.torsator.pidetaxi.utils.extensions.isValidMobileNumber
import es.torsator.pidetaxi.utils.extensions.isValidPassword
import es.torsator.pidetaxi.utils.extensions.remainingTime
import es.torsator.pidetaxi.utils.extensions.toMB
import es.torsator.pidetaxi.utils.extensions.validator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ValidatorsTest {

    @Test
    fun emailsMustBeWellFormed() {
        assertTrue("ana@example.com".isValidEmail)
        assertFalse("ana@".isValidEmail)
    }

    @Test
    fun passwordsNeedEightCharactersWithUpperAndLowerCase() {
        assertTrue("Taxiride".isValidPassword)
        assertFalse("Taxi1".isValidPassword)
        assertFalse("taxiride".isValidPassword)
        assertFalse("TAXIRIDE".isValidPassword)
    }

    @Test
    fun namesAndMobileNumbersKeepToTheirCharacters() {
        assertTrue("José María".isValidCharacters)
        assertFalse("Ana2".isValidCharacters)
        assertTrue("612345678".isValidMobileNumber)
        assertFalse("61-23".isValidMobileNumber)
    }

    @Test
    fun aFieldIsReportedValidOnlyWhenItsTextIs() {
        val field = EditText(RuntimeEnvironment.getApplication())
        val results = ArrayList<Boolean>()
        for (text in listOf("", "ana@", "ana@example.com")) {
            field.setText(text)
            field.validator("wrong", ValidationType.EMAIL) { valid, _ -> results += valid }
        }
        assertEquals(listOf(false, false, true), results)
    }

    @Test
    fun sizesAndElapsedTimesReadAsTheyAre() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(2.0f, app.toMB(2048f))
        assertEquals(1.5f, app.toMB(1536f))
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"))
        try {
            val adapter = object : BaseAdapter(0) {
                override fun getItemCount() = 0
                override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {}
            }
            assertEquals("00:05", adapter.remainingTime(System.currentTimeMillis() - 5 * 60_000).take(5))
            assertEquals("13:05", adapter.remainingTime(System.currentTimeMillis() - (13 * 60 + 5) * 60_000L).take(5))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
