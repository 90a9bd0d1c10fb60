/*
 * Posts the invoice request for a trip through TripsApiManager and unwraps the ResponseEntity. It
 * reports the CreateInvoiceResponse or the failure to the listener.
 */
package es.torsator.pidetaxi.modules.createinvoice

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CreateInvoiceRequest
import es.torsator.pidetaxi.entities.CreateInvoiceResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.manager.TripsApiManager

class CreateInvoiceRepo : BaseRepo() {

    /**
     * tripId selects the trip; the request carries only tax fields.
     */
    fun createInvoice(tripId: String, createInvoiceRequest: CreateInvoiceRequest, resultListener: ResultListener<CreateInvoiceResponse>) {
        loadNetwork(TripsApiManager.createInvoice(tripId, createInvoiceRequest),
            object : ResponseCallback<ResponseEntity<CreateInvoiceResponse>>() {
                override fun onSuccess(data: ResponseEntity<CreateInvoiceResponse>) {
                    // A null entity reaches neither listener method, so the caller gets no answer.
                    data.entity?.let { resultListener.onSuccess(it) }
                }

                override fun onFailed(businessError: BusinessError) {
                    // The BusinessError is forwarded unchanged.
                    resultListener.onError(businessError)
                }
            })
    }
}
