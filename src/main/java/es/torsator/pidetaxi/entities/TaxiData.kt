/*
 * The assigned taxi: driver, vehicle, plate and number, with the ETA and distance kept as text.
 */
package es.torsator.pidetaxi.entities

data class TaxiData(
    var taxiDriverName: String? = null,
    var vehicleDescription: String? = null,
    var vehiclePlateNumber: String? = null,
    var taxiNumber: String? = null,
    var eta: String? = null,
    var distance: String? = null,
    var distanceUnit: String? = null
)
