/*
 * Country and tax id for a trip invoice, both null until set.
 */
package es.torsator.pidetaxi.entities

class PayTripInvoiceRequest {
    var country: String? = null
    var taxId: String? = null
}
