/*
 * Fetches the current user through UserInfoRepo, which saves it to LocalStorage first, and
 * forwards the result to the main screen's view.
 */
package es.torsator.pidetaxi.modules.userinfo

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.UserResponse

/**
 * User info for the main screen, which handles a failure itself.
 */
class UserInfoPresenter : BasePresenterImpl<UserInfoMainContract.View, UserInfoRepo>(), UserInfoMainContract.Presenter {

    override var repository = UserInfoRepo()

    override fun getUserInfo() {
        repository.getUserInfo(object : ResultListener<UserResponse> {
            override fun onSuccess(data: UserResponse) {
                mView?.onGettingUserInfoSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                // The BusinessError stops here: the view learns only that the fetch failed and
                // gets no error code or message.
                mView?.onGettingUserInfoError()
            }
        })
    }
}
