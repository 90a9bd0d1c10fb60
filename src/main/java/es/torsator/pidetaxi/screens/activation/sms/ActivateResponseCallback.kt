/*
 * Unwraps the LoginResponse from a successful activation response for the ResultListener and
 * forwards a failure's BusinessError unchanged.
 */
package es.torsator.pidetaxi.screens.activation.sms

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.entities.ResponseEntity

class ActivateResponseCallback(private val resultListener: ResultListener<LoginResponse>) : ResponseCallback<ResponseEntity<LoginResponse>>() {
    override fun onSuccess(data: ResponseEntity<LoginResponse>) {
        // A response without an entity throws here instead of reaching the listener.
        resultListener.onSuccess(data.entity!!)
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
