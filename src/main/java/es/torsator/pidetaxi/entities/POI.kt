package es.torsator.pidetaxi.entities

data class POI(
    var name: String? = null,
    var geometry: POIGeometry? = null
)

/**
 * A point as GeoJSON gives it: coordinates are [longitude, latitude].
 */
data class POIGeometry(var coordinates: List<Double>? = null)
