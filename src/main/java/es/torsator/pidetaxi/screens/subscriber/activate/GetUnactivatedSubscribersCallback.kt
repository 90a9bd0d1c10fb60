/*
 * Turns the network response for the unactivated-accounts request into ResultListener calls by
 * unwrapping ResponseEntity.entity. Failures from the network and answers with no entity both
 * reach the listener's onError.
 */
package es.torsator.pidetaxi.screens.subscriber.activate

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberDataAccount

class GetUnactivatedSubscribersCallback(
    private val resultListener: ResultListener<List<SubscriberDataAccount>>
) : ResponseCallback<ResponseEntity<List<SubscriberDataAccount>>>() {

    override fun onSuccess(data: ResponseEntity<List<SubscriberDataAccount>>) {
        val subscriberAccounts = data.entity
        // A non-null entity, even an empty list, is passed on as it is; an answer without one fails.
        if (subscriberAccounts != null) {
            resultListener.onSuccess(subscriberAccounts)
        } else {
            onFailed(BusinessError())
        }
    }

    override fun onFailed(businessError: BusinessError) {
        // The only route to onError, used by network failures and by onSuccess when the entity is
        // missing.
        resultListener.onError(businessError)
    }
}
