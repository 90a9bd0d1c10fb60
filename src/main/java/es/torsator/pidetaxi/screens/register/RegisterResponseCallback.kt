/*
 * Adapts the network callback for registration to a ResultListener: successes pass on the
 * unwrapped RegisterResponse, and failures pass the BusinessError unchanged.
 */
package es.torsator.pidetaxi.screens.register

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.RegisterResponse
import es.torsator.pidetaxi.entities.ResponseEntity

class RegisterResponseCallback(private val resultListener: ResultListener<RegisterResponse>) :
    ResponseCallback<ResponseEntity<RegisterResponse>>() {

    override fun onSuccess(data: ResponseEntity<RegisterResponse>) {
        // A null entity on success throws here.
        resultListener.onSuccess(data.entity!!)
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }

}
