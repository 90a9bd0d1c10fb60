/*
 * Like UserInfoGeneralContract, but the view also gets a failure callback and decides how to
 * handle it.
 */
package es.torsator.pidetaxi.modules.userinfo

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.UserResponse

interface UserInfoMainContract {

    interface View : BaseView {
        fun onGettingUserInfoSuccess(userResponse: UserResponse)
        fun onGettingUserInfoError()
    }

    interface Presenter {
        fun getUserInfo()
    }
}
