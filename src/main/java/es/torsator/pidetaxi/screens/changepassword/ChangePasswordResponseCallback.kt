package es.torsator.pidetaxi.screens.changepassword

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity

class ChangePasswordResponseCallback(private val resultListener: ResultListener<BaseResponse>) : ResponseCallback<ResponseEntity<BaseResponse>>() {
    override fun onSuccess(data: ResponseEntity<BaseResponse>) {
        // A success without an entity is still a success: the answer itself is passed on.
        resultListener.onSuccess(data.entity ?: data)
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
