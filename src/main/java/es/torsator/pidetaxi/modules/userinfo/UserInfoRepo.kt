package es.torsator.pidetaxi.modules.userinfo

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.UserResponse
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.storage.LocalStorage

class UserInfoRepo : BaseRepo() {

    /**
     * The fetched user is saved before the listener hears of it: every screen that shows the user
     * reads it from LocalStorage.
     */
    fun getUserInfo(resultListener: ResultListener<UserResponse>) {
        loadNetwork(UserApiManager.getUserInfo(), UserInfoCallback(object : ResultListener<UserResponse> {
            override fun onSuccess(data: UserResponse) {
                LocalStorage.saveUser(data.user)
                resultListener.onSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                resultListener.onError(businessError)
            }
        }))
    }
}
