package es.torsator.pidetaxi.entities

/**
 * The coordinates of a geocoding result (lat/lng, as the Geocoding web API names them).
 */
data class GeoLocation(
    var lat: Double? = null,
    var lng: Double? = null
)
