/*
 * Pairs a mail-to link with its link token, both nullable.
 */
package es.torsator.pidetaxi.entities

class SubscriberEmailVerificationRequest {
    var mailToLink: String? = null
    var linkToken: String? = null
}
