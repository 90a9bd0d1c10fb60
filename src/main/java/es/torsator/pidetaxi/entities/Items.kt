/*
 * Holds an item's code, description and sort order, all nullable and defaulting null.
 */
package es.torsator.pidetaxi.entities

data class Items(
    var code: String? = null,
    var description: String? = null,
    var order: Int? = null
)
