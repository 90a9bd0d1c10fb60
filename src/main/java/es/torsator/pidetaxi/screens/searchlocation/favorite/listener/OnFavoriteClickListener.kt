/*
 * Receives the three actions on a favorite place: choosing it, editing it and deleting it.
 */
package es.torsator.pidetaxi.screens.searchlocation.favorite.listener

import es.torsator.pidetaxi.entities.FavoritePlace

interface OnFavoriteClickListener {
    fun onFavoriteClick(favoritePlace: FavoritePlace)
    fun onEditFavoriteClick(favoritePlace: FavoritePlace)
    fun onDeleteFavoriteClick(favoritePlace: FavoritePlace)
}
