/*
 * Turns a ResponseCallback that carries a ResponseEntity into calls on the caller's
 * ResultListener, passing on the PayPal response taken out of its wrapper. Failures reported by
 * the base callback, and empty entities, both reach onError.
 */
package es.torsator.pidetaxi.modules.init_adding_payment

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.InitAddPayPalResponse
import es.torsator.pidetaxi.entities.ResponseEntity

class InitAddPayPalCallback(
        private val resultListener: ResultListener<InitAddPayPalResponse>)
    : ResponseCallback<ResponseEntity<InitAddPayPalResponse>>() {

    override fun onSuccess(data: ResponseEntity<InitAddPayPalResponse>) {
        // Without an entity, the answer fails, so the listener always hears back.
        data.entity?.let {
            resultListener.onSuccess(it)
        } ?: onFailed(BusinessError())
    }

    /**
     * onSuccess also calls this, with a BusinessError built without arguments.
     */
    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
