/*
 * Passes the BaseResponse entity of a resend-code response to the ResultListener and forwards a
 * BusinessError on failure.
 */
package es.torsator.pidetaxi.screens.activation.sms

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity

class ResendActivationCodeResponseCallback(private val resultListener: ResultListener<BaseResponse>) : ResponseCallback<ResponseEntity<BaseResponse>>() {
    override fun onSuccess(data: ResponseEntity<BaseResponse>) {
        // When the entity is null the listener gets no call at all, neither success nor error.
        data.entity?.let { resultListener.onSuccess(it) }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
