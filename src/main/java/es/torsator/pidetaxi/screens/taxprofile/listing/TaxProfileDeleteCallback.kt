/*
 * Adapts a delete request's ResponseCallback to a ResultListener, passing the BaseResponse to
 * onSuccess and the BusinessError to onError unchanged.
 */
package es.torsator.pidetaxi.screens.taxprofile.listing

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse

class TaxProfileDeleteCallback(private val resultListener: ResultListener<BaseResponse>) : ResponseCallback<BaseResponse>() {

    override fun onSuccess(data: BaseResponse) {
        resultListener.onSuccess(data)
    }

    /**
     * Failures reach the listener as the same BusinessError, with no wrapping.
     */
    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }

}
