/*
 * Voucher result: the discount type and whole-number value, plus the final price.
 */
package es.torsator.pidetaxi.entities

data class ApplyVoucherResponse(
    var discountType: String, var discountValue: Int, var finalPrice: Double
)
