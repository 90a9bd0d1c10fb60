/*
 * Nullable details of a stored card: owner and token, brand, type, country, expiry and last
 * digits.
 */
package es.torsator.pidetaxi.entities

class CreditCardData {
    var userId: String? = null
    var userToken: String? = null
    var cardBrand: String? = null
    var cardType: String? = null
    var cardCountry: String? = null
    var expirationDate: String? = null
    var cardNumberLastThreeDigits: String? = null
}
