/*
 * Two nullable flags: whether an authorisation code is required and whether a destination address
 * is required.
 */
package es.torsator.pidetaxi.entities

data class SubscriberRules(
    var isAuthorizationCodeRequired: Boolean? = null,
    var isToAddressRequired: Boolean? = null
)
