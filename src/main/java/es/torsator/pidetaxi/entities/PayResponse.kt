/*
 * Holds only an optional challenge URL from a payment.
 */
package es.torsator.pidetaxi.entities

data class PayResponse(var challengeUrl: String? = null)
