package es.torsator.pidetaxi.screens.resetpassword

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity

class ResetPasswordCallback(private val resultListener: ResultListener<BaseResponse>) :
    ResponseCallback<ResponseEntity<BaseResponse>>() {

    override fun onSuccess(data: ResponseEntity<BaseResponse>) {
        // A response with no entity reaches neither onSuccess nor onError, so the listener is
        // never called.
        data.entity?.let { resultListener.onSuccess(it) }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
