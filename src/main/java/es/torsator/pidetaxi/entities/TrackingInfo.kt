/*
 * Holds a trip's tracking state, keeping prices, coordinates and ETA as strings; every property
 * has a default, so the class can be built with no arguments.
 */
package es.torsator.pidetaxi.entities

/**
 * Only tripId, paid, isAgreedPrice, paymentMethod and the two addresses are var, so just these can
 * be reassigned after construction.
 */
data class TrackingInfo(
    var tripId: String? = null,
    var paid: Boolean? = null,
    val status: String? = null,
    val eta: String? = null,
    val longitude: String? = null,
    val latitude: String? = null,
    val finalPrice: String? = null,
    var isAgreedPrice: Boolean? = null,
    val currencySymbol: String = "",
    val currencyIso: String = "",
    val discountType: String? = null,
    val discountValue: String? = null,
    val originalPrice: String? = null,
    val taxiData: TaxiData? = null,
    var paymentMethod: String? = null,
    var pickupAddress: Address? = null,
    var destinationAddress: Address? = null
)
