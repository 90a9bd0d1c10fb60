package es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener

/**
 * actionType is "actionCreateFavorite" or "actionUpdateFavorite".
 */
interface OnFavoriteNameEnteredListener {
    fun onFavoriteNameEntered(name: String, actionType: String)
}
