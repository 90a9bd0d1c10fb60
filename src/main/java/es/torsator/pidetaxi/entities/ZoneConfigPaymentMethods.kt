/*
 * Pairs a payment method code with its agreed price types, as listed inside a ZoneConfig.
 */
package es.torsator.pidetaxi.entities

data class ZoneConfigPaymentMethods(
    var code: String,
    var agreedPriceTypes: List<ZoneConfigAgreedPriceType>
)
