/*
 * Holds an optional billing agreement id and payer, both immutable and defaulting null.
 */
package es.torsator.pidetaxi.entities

data class PayPalData (
    val billingAgreementId: String? = null,
    val payer: Payer? = null
)
