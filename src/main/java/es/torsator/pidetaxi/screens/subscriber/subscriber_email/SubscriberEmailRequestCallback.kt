/*
 * Adapts the network layer's ResponseCallback to the ResultListener given by the caller,
 * forwarding successes unchanged and turning each failure into onError after logging it.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_email

import android.util.Log

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity

class SubscriberEmailRequestCallback(
    private val resultListener: ResultListener<ResponseEntity<BaseResponse>>
) : ResponseCallback<ResponseEntity<BaseResponse>>() {

    override fun onSuccess(data: ResponseEntity<BaseResponse>) {
        resultListener.onSuccess(data)
    }

    override fun onFailed(businessError: BusinessError) {
        // Logged under the repository's tag rather than this class name.
        Log.d("SubscriberRepo", ">>> onFailed - $businessError")
        resultListener.onError(businessError)
    }
}
