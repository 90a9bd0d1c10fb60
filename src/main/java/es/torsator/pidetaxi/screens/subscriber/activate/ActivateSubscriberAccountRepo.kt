/*
 * Asks SubscriberApiManager for an e-mail's unactivated subscriber accounts.
 * GetUnactivatedSubscribersCallback passes any non-null list, even an empty one, to onSuccess. It
 * sends a missing entity or a failure to onError.
 */
package es.torsator.pidetaxi.screens.subscriber.activate

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.network.manager.SubscriberApiManager

class ActivateSubscriberAccountRepo : BaseRepo() {

    fun getUnactivatedSubscribers(email: String, resultListener: ResultListener<List<SubscriberDataAccount>>) {
        loadNetwork(SubscriberApiManager.getUnactivatedSubscribers(email), GetUnactivatedSubscribersCallback(resultListener))
    }
}
