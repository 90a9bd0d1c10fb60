/*
 * Holds only the mailToLink; the verification request adds a token to it.
 */
package es.torsator.pidetaxi.entities

class SubscriberEmailLinkRequest {
    var mailToLink: String? = null
}
