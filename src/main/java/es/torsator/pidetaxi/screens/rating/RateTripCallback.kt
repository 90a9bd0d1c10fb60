/*
 * Adapts the trip-rating ResponseCallback to a ResultListener, forwarding the response to
 * onSuccess and a BusinessError to onError.
 */
package es.torsator.pidetaxi.screens.rating

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse

class RateTripCallback internal constructor(private val resultListener: ResultListener<BaseResponse>) :
    ResponseCallback<BaseResponse>() {

    override fun onSuccess(data: BaseResponse) {
        resultListener.onSuccess(data)
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
