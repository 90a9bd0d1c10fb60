/*
 * A named preference with the type it relates to, both nullable.
 */
package es.torsator.pidetaxi.entities

data class Preference(
    var name: String? = null,
    var relatedType: String? = null
)
