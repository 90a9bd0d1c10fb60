package es.torsator.pidetaxi.firebase.registerpush

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse

/**
 * Recibe la respuesta del servicio registerClientForFCM y la envía al listener recibido en la constructora.
 */
class RegisterClientForFCMCallback(private val resultListener: ResultListener<BaseResponse>) :
    ResponseCallback<BaseResponse>() {
    /**
     * Hands the listener the same BaseResponse the service returned.
     */
    override fun onSuccess(data: BaseResponse) {
        resultListener.onSuccess(data)
    }

    /**
     * Errors are forwarded as they are, without mapping or retry.
     */
    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }


}
