/*
 * Holds a user's profile, contact number, current and previous status, language, payment methods,
 * and saved cards, accounts and places.
 */
package es.torsator.pidetaxi.entities

data class User(
    var firstName: String,
    var lastName: String,
    val email: String,
    var countryCode: String,
    var mobileNumber: String,
    var status: Int,
    var previousStatus: Int,
    var lang: String,
    var paymentMethods: ArrayList<String>,
    var creditCardsInfo: List<CreditCardInfo>?,
    var subscriberData: List<SubscriberDataAccount>? = arrayListOf(),
    var payPalInfo: List<PayPalInfo>?,
    var favoritePlaces: List<FavoritePlace>?
)
