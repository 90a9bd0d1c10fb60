/*
 * Maps a payment type string or a card brand string to display resources, and looks up the saved
 * user's cards by id. Each resource mapper compares the input against every known value in turn
 * and falls back to a default, so an unknown string never throws. Card lookups read the user from
 * LocalStorage on each call. They return null or an empty string when there is no user, no card
 * list or no matching id.
 */
package es.torsator.pidetaxi.screens.payments.utils

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.storage.LocalStorage

object PaymentUtils {

  fun getPaymentTextResId(paymentMethod: String): Int {
    return when {
      paymentMethod == PaymentType.CASH.type -> R.string.cash
      paymentMethod == PaymentType.CREDIT_CARD.type -> R.string.payment_method_credit_card
      paymentMethod == PaymentType.CREDIT_IN_TAXI.type -> R.string.payment_method_credit_in_taxi
      paymentMethod == PaymentType.PAY_PAL.type -> R.string.payment_method_pay_pal
      paymentMethod == PaymentType.SUBSCRIBER.type -> R.string.payment_method_subscriber
      else -> R.string.cash
    }
  }

  /**
   * Credit card has no branch here, so it and any unknown type get the cash icon.
   */
  fun getPaymentIconResId(paymentMethod: String): Int {
    return when {
      paymentMethod == PaymentType.CASH.type -> R.drawable.ic_cash_taxiclick
      paymentMethod == PaymentType.CREDIT_IN_TAXI.type -> R.drawable.ic_credit_in_taxi_taxiclick
      paymentMethod == PaymentType.PAY_PAL.type -> R.drawable.ic_pay_pal
      paymentMethod == PaymentType.SUBSCRIBER.type -> R.drawable.ic_subscriber_taxiclick
      else -> R.drawable.ic_cash_taxiclick
    }
  }

  fun getCardBrandResId(cardBrand: String): Int {
    return when {
      CardBrand.VISA.toString() == cardBrand -> R.drawable.ic_visa
      CardBrand.MASTERCARD.toString() == cardBrand -> R.drawable.ic_mastercard
      CardBrand.AMERICANEXPRESS.toString() == cardBrand -> R.drawable.ic_american_express
      CardBrand.JCB.toString() == cardBrand -> R.drawable.ic_jcb
      CardBrand.DISCOVER.toString() == cardBrand -> R.drawable.ic_discover
      else -> R.drawable.ic_credit_card_taxiclick
    }
  }

  /**
   * Unlike the icon mapper, an unknown brand gets null here, so callers must handle having no
   * background.
   */
  fun getCardBrandBackground(cardBrand: String): Int? {
    return when {
      CardBrand.VISA.toString() == cardBrand -> R.drawable.bg_rounded_visa
      CardBrand.MASTERCARD.toString() == cardBrand -> R.drawable.bg_rounded_mastercard
      CardBrand.AMERICANEXPRESS.toString() == cardBrand -> R.drawable.bg_rounded_american_express
      CardBrand.JCB.toString() == cardBrand -> R.drawable.bg_rounded_jcb
      CardBrand.DISCOVER.toString() == cardBrand -> R.drawable.bg_rounded_discover
      else -> null
    }
  }

  private fun getUserCreditCards(): List<CreditCardInfo>? {
    return LocalStorage.getUser()?.creditCardsInfo
  }

  fun getCreditCardInfo(paymentId: String): CreditCardInfo? {
    val userCreditCards = getUserCreditCards()
    userCreditCards?.forEach {
      if (it.id == paymentId) {
        return it
      }
    }
    return null
  }

  /**
   * A matching card must carry data with a non-null brand, otherwise the !! throws; no match gives
   * an empty string.
   */
  fun getCardBrand(paymentId: String): String {
    val userCreditCards = getUserCreditCards()
    userCreditCards?.forEach {
      if (it.id == paymentId) {
        return it.data?.cardBrand!!
      }
    }
    return ""
  }
}
