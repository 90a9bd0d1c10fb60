/*
 * Payment method code with its pricing flags; as a plain class, instances compare by reference.
 */
package es.torsator.pidetaxi.entities

class VehiclesPaymentMethod(
    val code: String,
    val maxPrice: Boolean,
    val fixedPrice: Boolean,
    val isPreference: Boolean,
    val agreedPriceTypes: ArrayList<AgreedPriceType>,
    val allowAgreedPrice: Boolean
)
