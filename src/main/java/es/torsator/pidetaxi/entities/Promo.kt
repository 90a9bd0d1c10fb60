/*
 * A promotion: its code, discount type and value, and end date as text.
 */
package es.torsator.pidetaxi.entities

data class Promo(
    var id: String? = null,
    var name: String? = null,
    var code: String? = null,
    var discountType: String? = null,
    var discountValue: Double? = null,
    var endDate: String? = null
)
