/*
 * Each change goes first to the repo, and only its success callback rewrites the stored user's
 * list, hides loading and tells the view. Failures leave storage untouched and go to showError.
 */
package es.torsator.pidetaxi.modules.favorite

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.entities.FavoritePlaceRequest
import es.torsator.pidetaxi.storage.LocalStorage

/**
 * Reads the favourites from the stored user and writes each change the backend confirms back into
 * it, so a reload through getFavoritePlaces shows it.
 */
class FavoritePresenter : BasePresenterImpl<FavoriteContract.View, FavoriteRepo>(), FavoriteContract.Presenter {

    override var repository = FavoriteRepo()

    /**
     * A missing stored user or list gives an empty list, so callers never see null.
     */
    override fun getFavoritePlaces(): List<FavoritePlace> = LocalStorage.getUser()?.favoritePlaces ?: listOf()

    /**
     * With 10 stored places, 10 >= 10 holds and this returns true.
     */
    override fun isReachedMaxNumOfFavoritePlaces(): Boolean = getFavoritePlaces().size >= MAX_NUM_OF_FAVORITE_PLACES

    override fun createFavorite(favoritePlaceRequest: FavoritePlaceRequest) {
        mView?.showLoading()
        repository.createFavorite(favoritePlaceRequest, object : ResultListener<FavoritePlace> {
            override fun onSuccess(data: FavoritePlace) {
                // Saved before the view is told, so its callback already reads the new list with
                // the returned place appended at the end.
                saveFavoritePlaces(getFavoritePlaces() + data)
                mView?.hideLoading()
                mView?.onCreateFavoriteSuccess(data)
            }

            override fun onError(businessError: BusinessError) = showError(businessError)
        })
    }

    override fun updateFavorite(favoriteId: String, favoritePlace: FavoritePlace) {
        mView?.showLoading()
        repository.updateFavorite(favoriteId, favoritePlace, object : ResultListener<FavoritePlace> {
            override fun onSuccess(data: FavoritePlace) {
                // Replaces every stored place whose id equals favoriteId with the returned place;
                // if none matches, the list is saved unchanged.
                saveFavoritePlaces(getFavoritePlaces().map { if (it.id == favoriteId) data else it })
                mView?.hideLoading()
                mView?.onUpdateFavoriteSuccess()
            }

            override fun onError(businessError: BusinessError) = showError(businessError)
        })
    }

    override fun deleteFavorite(favoritePlace: FavoritePlace) {
        // A place without an id returns here, with no loading and no request.
        val favoriteId = favoritePlace.id ?: return
        mView?.showLoading()
        repository.deleteFavorite(favoriteId, object : ResultListener<BaseResponse> {
            override fun onSuccess(data: BaseResponse) {
                // Drops every stored place with that id.
                saveFavoritePlaces(getFavoritePlaces().filter { it.id != favoriteId })
                mView?.hideLoading()
                mView?.onDeleteFavoriteSuccess()
            }

            override fun onError(businessError: BusinessError) = showError(businessError)
        })
    }

    private fun saveFavoritePlaces(favoritePlaces: List<FavoritePlace>) {
        // With no stored user nothing is saved, though the view is still told of success.
        LocalStorage.getUser()?.let {
            it.favoritePlaces = favoritePlaces
            LocalStorage.saveUser(it)
        }
    }

    private fun showError(businessError: BusinessError) {
        mView?.hideLoading()
        // A null errorCode passes null to the view's showError.
        mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
    }

    companion object {
        // The backend answers FAVORITE_PLACE_LIMIT_REACHED past this number.
        const val MAX_NUM_OF_FAVORITE_PLACES = 10
    }
}
