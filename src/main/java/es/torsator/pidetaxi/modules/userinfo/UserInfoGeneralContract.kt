/*
 * Pairs the view that receives a fetched UserResponse with the presenter that starts the fetch.
 */
package es.torsator.pidetaxi.modules.userinfo

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.UserResponse

interface UserInfoGeneralContract {

    interface View : BaseView {
        fun onGettingUserInfoSuccess(userResponse: UserResponse)
    }

    interface Presenter {
        fun getUserInfo()
    }
}
