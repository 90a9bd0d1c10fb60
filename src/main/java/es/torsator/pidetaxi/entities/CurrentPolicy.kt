/*
 * An amount with its currency and an expiry timestamp, all nullable.
 */
package es.torsator.pidetaxi.entities

data class CurrentPolicy(
    var amount: String? = null,
    var currency: String? = null,
    var currencyIso: String? = null,
    var expiryDate: Long? = null
)
