/*
 * Hands the change-password call from UserApiManager to BaseRepo.loadNetwork.
 * ChangePasswordResponseCallback is built around the listener that the presenter passes in.
 */
package es.torsator.pidetaxi.screens.changepassword

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ChangePasswordRequest
import es.torsator.pidetaxi.network.manager.UserApiManager

class ChangePasswordRepo : BaseRepo() {

    fun changePassword(changePasswordRequest: ChangePasswordRequest, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(UserApiManager.changePassword(changePasswordRequest), ChangePasswordResponseCallback(resultListener))
    }
}
