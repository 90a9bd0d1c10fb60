/*
 * Names an agreed price type, with an optional payment time.
 */
package es.torsator.pidetaxi.entities

data class AgreedPriceType(
    var name: String = "",
    var paymentTime: String? = null
)
