package es.torsator.pidetaxi.modules.canceltrip

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse

/**
 * Recibe la respuesta del servicio cancelTrip y la envía al listener recibido en la constructora.
 */
class CancelTripCallback(private val resultListener: ResultListener<BaseResponse>) :
    ResponseCallback<BaseResponse>() {
    /**
     * The listener receives the cancel response exactly as the service sent it.
     */
    override fun onSuccess(data: BaseResponse) {
        resultListener.onSuccess(data)
    }

    /**
     * Failures are forwarded to onError unchanged.
     */
    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }


}
