/*
 * Wraps a mutable list of Country entries in one field.
 */
package es.torsator.pidetaxi.entities

data class Countries(
    var countries: ArrayList<Country>
)
