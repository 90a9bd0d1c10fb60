/*
 * Passes a BaseResponse result to a ResultListener unchanged, and sends any BusinessError from the
 * base callback to the listener's onError; there is no unwrapping step.
 */
package es.torsator.pidetaxi.modules.init_adding_payment

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse

class InitAddPaymentCallback(
        private val resultListener: ResultListener<BaseResponse>)
    : ResponseCallback<BaseResponse>() {

    override fun onSuccess(data: BaseResponse) {
        resultListener.onSuccess(data)
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
