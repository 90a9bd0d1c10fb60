/*
 * A nullable latitude and longitude pair, named in full, unlike GeoLocation's lat and lng.
 */
package es.torsator.pidetaxi.entities

data class Location(
    var latitude: Double? = null,
    var longitude: Double? = null
)
