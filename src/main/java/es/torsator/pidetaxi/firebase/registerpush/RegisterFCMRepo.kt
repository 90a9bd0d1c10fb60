/*
 * Sends push registration and deregistration to the backend through UserApiManager, each wrapped
 * in its own callback around the caller's listener. It also keeps a local registered flag in
 * LocalStorage.
 */
package es.torsator.pidetaxi.firebase.registerpush

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.RegisterFCMRequest
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.storage.LocalStorage

class RegisterFCMRepo : BaseRepo() {

    fun registerClientForFCM(registerFCMRequest: RegisterFCMRequest, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(UserApiManager.registerClientForFCM(registerFCMRequest), RegisterClientForFCMCallback(resultListener))
    }

    fun deRegisterClientForFCM(resultListener: ResultListener<BaseResponse>) {
        loadNetwork(UserApiManager.deRegisterClientForFCM(), DeRegisterClientForFCMCallback(resultListener))
    }

    /**
     * Reads the local flag only; it does not ask the backend.
     */
    fun isRegisteredForFCM(): Boolean = LocalStorage.isRegisteredForFCM()

    fun saveRegisteredForFCM(registered: Boolean) = LocalStorage.saveRegisteredForFCM(registered)
}
