/*
 * Request carrying the single voucher code to apply.
 */
package es.torsator.pidetaxi.entities

data class ApplyVoucherRequest(
    var voucherCode: String
)
