package es.torsator.pidetaxi.utils

import es.torsator.pidetaxi.utils.extensions.isValidCharacters
import es.torsator.pidetaxi.utils.extensions.isValidEmail
import es.torsator.pidetaxi.utils.extensions.isValidMobileNumber
import es.torsator.pidetaxi.utils.extensions.isValidPassword
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidatorsTest {

    @Test
    fun emailsMustBeWellFormed() {
        assertTrue("ana@example.com".isValidEmail())
        assertFalse("ana@".isValidEmail())
    }

    @Test
    fun passwordsNeedEightCharactersWithUpperAndLowerCase() {
        assertTrue(isValidPassword("Taxiride"))
        assertFalse("Taxi1".isValidPassword())
        assertFalse("taxiride".isValidPassword())
        assertFalse("TAXIRIDE".isValidPassword())
    }

    @Test
    fun namesAndMobileNumbersKeepToTheirCharacters() {
        assertTrue("José María".isValidCharacters())
        assertFalse("Ana2".isValidCharacters())
        assertTrue("612345678".isValidMobileNumber())
        assertFalse("61-23".isValidMobileNumber())
    }
}
