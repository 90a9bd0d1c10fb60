/*
 * These are the strings for each payment method, matched against stored payment values.
 */
package es.torsator.pidetaxi.screens.payments.utils

enum class PaymentType(var type: String) {
  CASH("cash"),
  CREDIT_CARD("creditCard"),
  PAY_PAL("payPal"),
  CREDIT_IN_TAXI("creditCardInTaxi"),
  SUBSCRIBER("subscriber")
}
