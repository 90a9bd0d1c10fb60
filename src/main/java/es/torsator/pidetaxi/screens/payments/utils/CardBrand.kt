package es.torsator.pidetaxi.screens.payments.utils

/**
 * Card brands with their own art; the names are the PayTPV brands with the spaces removed.
 */
enum class CardBrand {
  VISA,
  MASTERCARD,
  AMERICANEXPRESS,
  JCB,
  DISCOVER
}
