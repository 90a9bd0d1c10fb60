/*
 * Both calls go through BaseRepo.loadNetwork with an inline ResponseCallback. The callback unwraps
 * the ResponseEntity and hands its entity to the ResultListener. A failure passes through as the
 * same BusinessError, with no mapping.
 */
package es.torsator.pidetaxi.screens.pay

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ApplyVoucherRequest
import es.torsator.pidetaxi.entities.ApplyVoucherResponse
import es.torsator.pidetaxi.entities.PayResponse
import es.torsator.pidetaxi.entities.PayTripInvoiceRequest
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.manager.TripsApiManager

/**
 * Paying a trip and applying a voucher to it; used by the pay screen and the pay-before-tracking
 * screen.
 */
class PayRepo : BaseRepo() {

    fun pay(tripId: String, request: PayTripInvoiceRequest, resultListener: ResultListener<PayResponse>) {
        loadNetwork(TripsApiManager.payTrip(tripId, request), object : ResponseCallback<ResponseEntity<PayResponse>>() {
            override fun onSuccess(data: ResponseEntity<PayResponse>) {
                // Only a non-null entity reaches the listener. When the entity is null, neither
                // onSuccess nor onError of the ResultListener is called.
                data.entity?.let { resultListener.onSuccess(it) }
            }

            override fun onFailed(businessError: BusinessError) {
                resultListener.onError(businessError)
            }
        })
    }

    /**
     * Mirrors pay step for step, typed to ApplyVoucherResponse.
     */
    fun applyVoucher(tripId: String, request: ApplyVoucherRequest, resultListener: ResultListener<ApplyVoucherResponse>) {
        loadNetwork(TripsApiManager.applyVoucher(tripId, request), object : ResponseCallback<ResponseEntity<ApplyVoucherResponse>>() {
            override fun onSuccess(data: ResponseEntity<ApplyVoucherResponse>) {
                // Same rule as pay: a null entity calls neither listener method.
                data.entity?.let { resultListener.onSuccess(it) }
            }

            override fun onFailed(businessError: BusinessError) {
                resultListener.onError(businessError)
            }
        })
    }
}
