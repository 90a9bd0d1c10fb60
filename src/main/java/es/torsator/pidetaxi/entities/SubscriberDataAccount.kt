/*
 * A subscriber account: user and subscriber identities, e-mail and password, company, the rules it
 * must follow and custom parameters, all nullable.
 */
package es.torsator.pidetaxi.entities

data class SubscriberDataAccount(
    var id: String? = null,
    var email: String? = null,
    var subscriberName: String? = null,
    var subscriberId: String? = null,
    var subscriberUserId: String? = null,
    var subscriberUserName: String? = null,
    var password: String? = null,
    var companyId: String? = null,
    var companyName: String? = null,
    var rules: SubscriberRules? = null,
    var customParams: List<CustomParams>? = null
)
