/*
 * Mutable set of optional subscriber settings, from authorization and voucher codes to cost-center
 * details; every property stays null until assigned.
 */
package es.torsator.pidetaxi.entities

class SubscriberConfig {
    var authorizationCode: String? = null
    var notificationPhoneNumber: String? = null
    var customParams: CustomParams? = null
    var passengerName: String? = null
    var tripReason: String? = null
    var voucherCode: String? = null
    var costCenterId: String? = null
    var costCenterCompanyCode: String? = null
    var costCenterName: String? = null
    var ceco: String? = null
}
