/*
 * Wraps a card's id, type, name and details, plus an optional challenge URL.
 */
package es.torsator.pidetaxi.entities

class CreditCardInfo {
    var id: String? = null
    var type: String? = null
    var name: String? = null
    var data: CreditCardData? = null
    var challengeUrl: String? = null
}
