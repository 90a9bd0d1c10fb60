/*
 * Sends the activation request from SubscriberApiManager. ActivateSubscriberAccountCallback turns
 * the answer into calls on a listener typed for the activated SubscriberDataAccount.
 */
package es.torsator.pidetaxi.screens.subscriber.account_info

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ActivateSubscriberAccountRequest
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.network.manager.SubscriberApiManager

class SubscriberAccountInfoRepo : BaseRepo() {

    fun activateSubscriberAccount(request: ActivateSubscriberAccountRequest, resultListener: ResultListener<SubscriberDataAccount>) {
        loadNetwork(SubscriberApiManager.activateSubscriberAccount(request), ActivateSubscriberAccountCallback(resultListener))
    }
}
