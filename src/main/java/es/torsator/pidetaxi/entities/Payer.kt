/*
 * Wraps PayerInfo, which is never null and defaults to a fresh instance.
 */
package es.torsator.pidetaxi.entities

data class Payer(var payerInfo: PayerInfo = PayerInfo())
