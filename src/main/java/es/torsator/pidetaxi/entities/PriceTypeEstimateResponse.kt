/*
 * An estimate result; price defaults to 0.0, while distance and route stay untyped (Any?).
 */
package es.torsator.pidetaxi.entities

data class PriceTypeEstimateResponse(
    var price: Double = 0.0,
    var distance: Any? = null,
    var distanceUnit: String? = null,
    var eta: String? = null,
    var route: Any? = null,
    var estimatedRouteId: Int? = null
)
