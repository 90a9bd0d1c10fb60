/*
 * A plain helper with no view or repository. It builds a SubscriberConfig from the trip fields a
 * subscriber's rules ask for and finds a subscriber in a list by id. It also answers two questions
 * about the rules, treating null rules as not set.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_rules

import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.SubscriberRules

/**
 * What a subscriber's rules ask of a trip, and the config that answers them.
 */
class SubscriberRulesPresenter {

    /**
     * Copies each argument as it is into a new SubscriberConfig; nulls stay null and nothing is
     * checked. Two names change: phoneNumber becomes notificationPhoneNumber and authCode becomes
     * authorizationCode.
     */
    fun createSubscriberConfigModel(
        passengerName: String?,
        phoneNumber: String?,
        authCode: String?,
        tripReason: String?,
        voucherCode: String?,
        costCenterId: String?,
        costCenterCompanyCode: String?,
        costCenterName: String?,
        ceco: String?
    ): SubscriberConfig {
        val subscriberConfig = SubscriberConfig()
        subscriberConfig.passengerName = passengerName
        subscriberConfig.notificationPhoneNumber = phoneNumber
        subscriberConfig.authorizationCode = authCode
        subscriberConfig.tripReason = tripReason
        subscriberConfig.voucherCode = voucherCode
        subscriberConfig.costCenterId = costCenterId
        subscriberConfig.costCenterCompanyCode = costCenterCompanyCode
        subscriberConfig.costCenterName = costCenterName
        subscriberConfig.ceco = ceco
        return subscriberConfig
    }

    /**
     * The subscriber with this subscriberId, or null.
     */
    fun getDesiredSubscriberInfoFromId(subscriberInfoList: List<SubscriberDataAccount>, subscriberId: String): SubscriberDataAccount? =
        subscriberInfoList.firstOrNull { it.subscriberId == subscriberId }

    /**
     * The subscriber that the account belongs to, or null.
     */
    fun getDesiredSubscriberInfo(subscriberInfoList: List<SubscriberDataAccount>, subscriberAccount: SubscriberDataAccount?): SubscriberDataAccount? =
        subscriberInfoList.firstOrNull { it.subscriberId == subscriberAccount?.subscriberId }

    /**
     * True for any rules object, whatever it contains.
     */
    fun isSubscriberRulesNotNull(rules: SubscriberRules?): Boolean = rules != null

    /**
     * Only an explicit true counts; null rules or a null flag give false.
     */
    fun isSubscriberRuleToAddressRequired(rules: SubscriberRules?): Boolean = rules?.isToAddressRequired == true
}
