/*
 * Sends the subscriber e-mail link request. SubscriberEmailRequestCallback reports to a listener
 * that gets the whole ResponseEntity, not an unwrapped entity. SubscriberEmailVerificationRepo
 * sends the same request with the same callback.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_email

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberEmailLinkRequest
import es.torsator.pidetaxi.network.manager.SubscriberApiManager

class SubscriberEmailRepo : BaseRepo() {

    fun requestSubscriberEmailLink(request: SubscriberEmailLinkRequest, resultListener: ResultListener<ResponseEntity<BaseResponse>>) {
        loadNetwork(SubscriberApiManager.requestSubscriberEmailLink(request), SubscriberEmailRequestCallback(resultListener))
    }
}
