/*
 * Response holding an optional challenge URL, which is null unless set.
 */
package es.torsator.pidetaxi.entities

class AddCreditCardResponse {
    var challengeUrl: String? = null
}
