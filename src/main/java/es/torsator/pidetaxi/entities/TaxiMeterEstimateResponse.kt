/*
 * A meter estimate whose price is text, unlike PriceTypeEstimateResponse's Double.
 */
package es.torsator.pidetaxi.entities

data class TaxiMeterEstimateResponse(
    var price: String = "",
    var distance: Any? = null,
    var distanceUnit: String? = null,
    var eta: String? = null,
    var route: Any? = null
)
