package es.torsator.pidetaxi.modules.canceltrip

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CancelationPolicyResponse
import es.torsator.pidetaxi.entities.ResponseEntity

/**
 * Recibe la respuesta del servicio getCancelationPolicy y, si trae entidad, la envía al listener
 * recibido en la constructora.
 */
class CancelationPolicyCallback(private val resultListener: ResultListener<CancelationPolicyResponse>) :
    ResponseCallback<ResponseEntity<CancelationPolicyResponse>>() {
    /**
     * A successful response with a null entity calls neither onSuccess nor onError, so the
     * listener gets no reply.
     */
    override fun onSuccess(data: ResponseEntity<CancelationPolicyResponse>) {
        data.entity?.let { resultListener.onSuccess(it) }
    }

    /**
     * Failures are forwarded to onError unchanged.
     */
    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }


}
