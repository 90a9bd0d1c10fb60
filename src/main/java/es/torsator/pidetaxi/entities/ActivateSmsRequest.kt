/*
 * A data class pairing an email with an SMS code, with a no-argument constructor.
 */
package es.torsator.pidetaxi.entities

data class ActivateSmsRequest (
    var email: String,
    var smsCode: String
) {
    constructor(): this("", "")
}
