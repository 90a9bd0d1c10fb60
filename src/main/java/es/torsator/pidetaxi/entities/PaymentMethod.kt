/*
 * A payment method with support flags and its allowed agreed price types; the flags default to
 * false.
 */
package es.torsator.pidetaxi.entities

data class PaymentMethod(
    var name: String = "",
    var isSupportedByApplication: Boolean = false,
    var isSupportedByCompany: Boolean = false,
    var allowAgreedPrice: Boolean = false,
    var agreedPriceTypes: List<AgreedPriceType> = ArrayList()
)
