package es.torsator.pidetaxi.screens.subscriber.utils

import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.storage.LocalStorage

/**
 * Matches a company's subscribers against the accounts the stored user has activated.
 */
object SubscriberUtils {

    private fun isActivatedByUser(subscriber: SubscriberDataAccount): Boolean =
        LocalStorage.getUser()?.subscriberData.orEmpty().any { it.subscriberId == subscriber.subscriberId }

    /**
     * The company's subscribers that the user still has an account with; an empty list when there
     * are none.
     */
    fun updateSubscriberInfoList(subscriberInfoList: List<SubscriberDataAccount>?): MutableList<SubscriberDataAccount>? =
        subscriberInfoList.orEmpty().filter { isActivatedByUser(it) }.toMutableList()

    /**
     * The user's accounts with the subscribers in subscriberInfoList, the list of the company
     * companyId.
     */
    fun getUserActivatedSubscriberAccounts(companyId: String, subscriberInfoList: List<SubscriberDataAccount>): List<SubscriberDataAccount> =
        LocalStorage.getUser()?.subscriberData.orEmpty().filter { account ->
            subscriberInfoList.any { it.subscriberId == account.subscriberId }
        }
}
