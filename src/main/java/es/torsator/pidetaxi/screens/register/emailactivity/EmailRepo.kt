/*
 * Backs the sign-up e-mail step. verifyEmail asks the server about an address and unwraps the
 * answer for the caller's listener. saveEmailInTempUser stores the address in LocalStorage as a
 * new TempUser.
 */
package es.torsator.pidetaxi.screens.register.emailactivity

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.TempUser
import es.torsator.pidetaxi.entities.VerifyEmailResponse
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.storage.LocalStorage

class EmailRepo : BaseRepo() {

    /**
     * Unwraps the ResponseEntity, so only a non-null entity reaches onSuccess. A failed call hands
     * its BusinessError straight to onError.
     */
    fun verifyEmail(email: String, resultListener: ResultListener<VerifyEmailResponse>) {
        loadNetwork(UserApiManager.verifyEmail(email), object : ResponseCallback<ResponseEntity<VerifyEmailResponse>>() {
            override fun onSuccess(data: ResponseEntity<VerifyEmailResponse>) {
                data.entity?.let { resultListener.onSuccess(it) }
            }

            override fun onFailed(businessError: BusinessError) {
                resultListener.onError(businessError)
            }
        })
    }

    /**
     * Builds a new TempUser that holds only this e-mail; no other field is set here.
     */
    fun saveEmailInTempUser(email: String) {
        LocalStorage.saveTempUserForRegistration(TempUser(email))
    }
}
