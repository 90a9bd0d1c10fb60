/*
 * Names one agreed price type and when its payment happens; both fields can be reassigned.
 */
package es.torsator.pidetaxi.entities

data class ZoneConfigAgreedPriceType(
    var name: String,
    var paymentTime: String
)
