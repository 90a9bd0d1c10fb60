/*
 * Wraps an optional location, which is null unless one is supplied.
 */
package es.torsator.pidetaxi.entities

data class Geometry(
        var location: GeoLocation? = null
)
