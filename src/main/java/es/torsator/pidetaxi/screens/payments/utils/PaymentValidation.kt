package es.torsator.pidetaxi.screens.payments.utils

import java.util.Calendar

/**
 * Checks of the card form before it goes to PayTPV.
 */
object PaymentValidation {

  /**
   * 12 to 19 digits that pass the Luhn check.
   */
  fun isValidCCNumber(ccNumber: String): Boolean {
    if (!ccNumber.matches(Regex("[0-9]{12,19}"))) return false
    val sum = ccNumber.reversed().mapIndexed { index, char ->
      val digit = char - '0'
      if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
    }.sum()
    return sum % 10 == 0
  }

  fun isValidCVV(cvv: String): Boolean = cvv.matches(Regex("[0-9]{3,4}"))

  /**
   * "MM/YY", valid through the end of that month.
   */
  fun isValidExpiryDate(expiryDate: String): Boolean {
    if (!expiryDate.matches(Regex("[0-9]{2}/[0-9]{2}"))) return false
    val month = expiryDate.substring(0, 2).toInt()
    val year = 2000 + expiryDate.substring(3).toInt()
    if (month !in 1..12) return false
    val now = Calendar.getInstance()
    val currentYear = now.get(Calendar.YEAR)
    return year > currentYear || (year == currentYear && month >= now.get(Calendar.MONTH) + 1)
  }
}
