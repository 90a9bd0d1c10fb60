/*
 * Holds the serviceId that CreateInvoicePresenter passes to its view, possibly null.
 */
package es.torsator.pidetaxi.entities

data class CreateInvoiceResponse(var serviceId: String? = null)
