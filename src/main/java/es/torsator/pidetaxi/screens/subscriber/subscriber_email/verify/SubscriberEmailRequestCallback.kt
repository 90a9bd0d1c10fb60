/*
 * Bridges the base response callback to a result listener: a successful response entity goes
 * unchanged to the listener's onSuccess, and a business error goes unchanged to its onError.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_email.verify

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity

class SubscriberEmailRequestCallback(private val resultListener: ResultListener<ResponseEntity<BaseResponse>>) :
    ResponseCallback<ResponseEntity<BaseResponse>>() {

    override fun onSuccess(data: ResponseEntity<BaseResponse>) {
        resultListener.onSuccess(data)
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }

}
