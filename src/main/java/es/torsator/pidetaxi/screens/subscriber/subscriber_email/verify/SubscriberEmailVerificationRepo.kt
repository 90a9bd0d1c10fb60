/*
 * Sends the two subscriber e-mail calls of the verification screen through SubscriberApiManager,
 * each with its own callback class. Both listeners receive the whole ResponseEntity rather than an
 * unwrapped entity.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_email.verify

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberEmailLinkRequest
import es.torsator.pidetaxi.entities.SubscriberEmailVerificationRequest
import es.torsator.pidetaxi.network.manager.SubscriberApiManager

class SubscriberEmailVerificationRepo : BaseRepo() {

    fun verifySubscriberEmail(request: SubscriberEmailVerificationRequest, resultListener: ResultListener<ResponseEntity<BaseResponse>>) {
        loadNetwork(SubscriberApiManager.verifySubscriberEmail(request), SubscriberEmailVerifyCallback(resultListener))
    }

    /**
     * Same API call and callback as SubscriberEmailRepo.requestSubscriberEmailLink.
     */
    fun requestSubscriberEmailLink(request: SubscriberEmailLinkRequest, resultListener: ResultListener<ResponseEntity<BaseResponse>>) {
        loadNetwork(SubscriberApiManager.requestSubscriberEmailLink(request), SubscriberEmailRequestCallback(resultListener))
    }
}
