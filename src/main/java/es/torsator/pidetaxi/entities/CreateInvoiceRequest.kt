package es.torsator.pidetaxi.entities

/**
 * The tax profile an invoice is issued to.
 */
class CreateInvoiceRequest {
    var taxId: String? = null
    var country: String? = null
}
