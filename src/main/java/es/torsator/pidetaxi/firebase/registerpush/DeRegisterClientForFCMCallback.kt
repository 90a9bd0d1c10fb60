package es.torsator.pidetaxi.firebase.registerpush

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse

/**
 * Recibe la respuesta del servicio deRegisterClientForFCM y la envía al listener recibido en la constructora.
 */
class DeRegisterClientForFCMCallback(
    private val resultListener: ResultListener<BaseResponse>
) :
    ResponseCallback<BaseResponse>() {
    /**
     * Passes the service response to the listener unchanged.
     */
    override fun onSuccess(data: BaseResponse) {
        resultListener.onSuccess(data)
    }

    /**
     * Failures go to the listener's onError with the same business error.
     */
    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }


}
