/*
 * Takes the user out of a ResponseEntity and passes it to a ResultListener; failures from the base
 * callback go to onError.
 */
package es.torsator.pidetaxi.modules.userinfo

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.UserResponse

class UserInfoCallback(private val resultListener: ResultListener<UserResponse>): ResponseCallback<ResponseEntity<UserResponse>>() {
    override fun onSuccess(data: ResponseEntity<UserResponse>) {
        // When entity is null, neither listener method is called.
        data.entity?.let {
            resultListener.onSuccess(it)
        }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
