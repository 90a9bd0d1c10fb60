/*
 * A PayPal entry: id, type and its PayPalData, all nullable.
 */
package es.torsator.pidetaxi.entities

data class PayPalInfo(
    var id: String? = null,
    var type: String? = null,
    var data: PayPalData? = null
)
