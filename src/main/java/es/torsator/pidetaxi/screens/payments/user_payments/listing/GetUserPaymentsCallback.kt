/*
 * Unwraps the card listing response for a ResultListener: on success only the inner entity is
 * passed on, and on failure the BusinessError is forwarded.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.listing

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity

class GetUserPaymentsCallback(private val resultListener: ResultListener<ListBaseResponse<List<CreditCardInfo>>>):
        ResponseCallback<ResponseEntity<ListBaseResponse<List<CreditCardInfo>>>>() {

    override fun onSuccess(data: ResponseEntity<ListBaseResponse<List<CreditCardInfo>>>) {
        // When the entity is null, the listener gets neither onSuccess nor onError.
        data.entity?.let { resultListener.onSuccess(it)}
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
