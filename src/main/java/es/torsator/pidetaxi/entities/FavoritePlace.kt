/*
 * A saved place; FavoritePresenter matches places by id when it updates or deletes them.
 */
package es.torsator.pidetaxi.entities

data class FavoritePlace(
    var id: String? = null,
    var name: String? = null,
    var address: Address? = null
)
