/*
 * Name and address for creating a favourite; it carries no id.
 */
package es.torsator.pidetaxi.entities

data class FavoritePlaceRequest(
    var name: String? = null,
    var address: Address? = null
)
