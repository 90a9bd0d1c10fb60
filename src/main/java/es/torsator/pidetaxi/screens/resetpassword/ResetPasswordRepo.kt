/*
 * Starts the reset request from UserApiManager; ResetPasswordCallback turns the network answer
 * into calls on the given ResultListener.
 */
package es.torsator.pidetaxi.screens.resetpassword

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.network.manager.UserApiManager

class ResetPasswordRepo : BaseRepo() {

    fun resetPassword(email: String, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(UserApiManager.resetPassword(email), ResetPasswordCallback(resultListener))
    }
}
