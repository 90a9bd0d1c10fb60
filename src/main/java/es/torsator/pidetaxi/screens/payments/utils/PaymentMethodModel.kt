package es.torsator.pidetaxi.screens.payments.utils

/**
 * A payment method to delete: its id, its PaymentType type and the text that names it to the user
 * (the card's last digits or the PayPal e-mail).
 */
class PaymentMethodModel {
  var id: String = ""
  var type: String = ""
  var extraInfo: String = ""
}
