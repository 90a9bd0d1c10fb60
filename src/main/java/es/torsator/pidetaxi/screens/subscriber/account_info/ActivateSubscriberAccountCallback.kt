/*
 * Bridges the activation response to a ResultListener, unwrapping the entity on success and
 * forwarding business errors to onError.
 */
package es.torsator.pidetaxi.screens.subscriber.account_info

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberDataAccount

class ActivateSubscriberAccountCallback constructor(
    private val resultListener: ResultListener<SubscriberDataAccount>) : ResponseCallback<ResponseEntity<SubscriberDataAccount>>() {

    override fun onSuccess(data: ResponseEntity<SubscriberDataAccount>) {
        // A response whose entity is null reaches neither onSuccess nor onError, so the listener
        // gets no callback.
        data.entity?.let { entity ->
            resultListener.onSuccess(entity)
        }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
