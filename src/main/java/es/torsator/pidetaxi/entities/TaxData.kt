/*
 * A tax profile; CreateInvoicePresenter copies only its taxId and country into the request.
 */
package es.torsator.pidetaxi.entities

class TaxData {
    var taxId: String? = null
    var businessName: String? = null
    var country: String? = null
    var taxAddress: TaxAddress? = null
}
