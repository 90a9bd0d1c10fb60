/*
 * Holds subscriber ids, e-mail and password, all null until set.
 */
package es.torsator.pidetaxi.entities

class ActivateSubscriberAccountRequest {
    var subscriberId: String? = null
    var subscriberUserId: String? = null
    var email: String? = null
    var password: String? = null
}
