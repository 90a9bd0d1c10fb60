/*
 * Connects the splash view to SplashRepo and keeps the device UUID. refreshToken passes success or
 * failure on to the view without reading the response, and a view that is no longer attached gets
 * no call. checkDeviceUUID stores a random UUID only when none is stored, so the same id is kept
 * on later launches.
 */
package es.torsator.pidetaxi.screens.splash

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.RefreshTokenResponse
import es.torsator.pidetaxi.storage.LocalStorage

import java.util.UUID

class SplashPresenter : BasePresenterImpl<SplashContract.View, SplashRepo>(), SplashContract.Presenter {

    override var repository = SplashRepo()

    override fun refreshToken() {
        repository.refreshToken(object :
            ResultListener<RefreshTokenResponse> {
            override fun onSuccess(data: RefreshTokenResponse) {
                mView?.onRefreshTokenSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.onRefreshTokenFailure()
            }
        })
    }

    override fun checkDeviceUUID() {
        if (LocalStorage.getDeviceUUID().isEmpty()) {
            val uuid = UUID.randomUUID().toString()
            LocalStorage.saveUUID(uuid)
        }
    }

}
