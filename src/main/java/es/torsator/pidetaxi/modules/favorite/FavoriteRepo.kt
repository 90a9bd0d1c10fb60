/*
 * Creates, updates and deletes a user's favourite places by passing a UserApiManager request and a
 * callback to loadNetwork. The callback's outcome then becomes calls on the caller's
 * ResultListener. Create and update share one callback that unwraps the FavoritePlace from its
 * ResponseEntity, while delete passes its BaseResponse through unchanged.
 */
package es.torsator.pidetaxi.modules.favorite

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.entities.FavoritePlaceRequest
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.manager.UserApiManager

class FavoriteRepo : BaseRepo() {

    fun createFavorite(favoritePlaceRequest: FavoritePlaceRequest, resultListener: ResultListener<FavoritePlace>) {
        loadNetwork(UserApiManager.createFavorite(favoritePlaceRequest), favoriteCallback(resultListener))
    }

    fun updateFavorite(favoriteId: String, favoritePlace: FavoritePlace, resultListener: ResultListener<FavoritePlace>) {
        loadNetwork(UserApiManager.updateFavorite(favoriteId, favoritePlace), favoriteCallback(resultListener))
    }

    fun deleteFavorite(favoriteId: String, resultListener: ResultListener<BaseResponse>) {
        // The delete endpoint answers with a bare BaseResponse, not a ResponseEntity, so there is
        // nothing to unwrap here.
        loadNetwork(UserApiManager.deleteFavorite(favoriteId), object : ResponseCallback<BaseResponse>() {
            override fun onSuccess(data: BaseResponse) {
                resultListener.onSuccess(data)
            }

            override fun onFailed(businessError: BusinessError) {
                resultListener.onError(businessError)
            }
        })
    }

    /**
     * A new callback is built for each call, so every request reports to its own listener. When
     * the response's entity is null, neither onSuccess nor onError is called.
     */
    private fun favoriteCallback(resultListener: ResultListener<FavoritePlace>) =
        object : ResponseCallback<ResponseEntity<FavoritePlace>>() {
            override fun onSuccess(data: ResponseEntity<FavoritePlace>) {
                data.entity?.let { resultListener.onSuccess(it) }
            }

            override fun onFailed(businessError: BusinessError) {
                resultListener.onError(businessError)
            }
        }
}
