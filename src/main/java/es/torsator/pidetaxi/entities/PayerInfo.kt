/*
 * Holds a payer's e-mail as a non-null String.
 */
package es.torsator.pidetaxi.entities

data class PayerInfo(var email: String = "")
