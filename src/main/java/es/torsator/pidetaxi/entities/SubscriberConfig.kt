package es.torsator.pidetaxi.entities

/**
 * Every field defaults to null, so callers set only the ones they need.
 */
class SubscriberConfig {
    var authorizationCode: String? = null
    var notificationPhoneNumber: String? = null
    var customParams: CustomParams? = null
}
