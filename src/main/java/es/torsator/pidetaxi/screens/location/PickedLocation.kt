/*
 * Picked coordinates plus the name shown for that location.
 */
package es.torsator.pidetaxi.screens.location

data class PickedLocation(
    var latitude: Double,
    var longitude: Double,
    var locationName: String
)
