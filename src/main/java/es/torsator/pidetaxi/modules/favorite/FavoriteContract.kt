/*
 * Splits favourite handling into reads the presenter returns at once and three changes whose
 * results arrive later through the view.
 */
package es.torsator.pidetaxi.modules.favorite

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.entities.FavoritePlaceRequest

/**
 * The user's favourite places: kept with the stored user and changed through the backend.
 */
interface FavoriteContract {
    interface View : BaseView {
        fun onCreateFavoriteSuccess(favoritePlace: FavoritePlace)
        /**
         * Has an empty default body, so a view need not override it.
         */
        fun onUpdateFavoriteSuccess() {}
        fun onDeleteFavoriteSuccess()
    }

    interface Presenter : BasePresenter<View> {
        fun getFavoritePlaces(): List<FavoritePlace>
        /**
         * True when the stored count is at or above the presenter's limit.
         */
        fun isReachedMaxNumOfFavoritePlaces(): Boolean
        fun createFavorite(favoritePlaceRequest: FavoritePlaceRequest)
        fun updateFavorite(favoriteId: String, favoritePlace: FavoritePlace)
        fun deleteFavorite(favoritePlace: FavoritePlace)
    }
}
