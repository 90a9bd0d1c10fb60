/*
 * EditProfileRepo creates one of these for each updateProfile call, around the presenter's
 * listener. Unlike PayRepo's callbacks, it forwards the whole BaseResponse instead of unwrapping
 * an entity.
 */
package es.torsator.pidetaxi.screens.profile.editprofile

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse

/**
 * Adapts ResponseCallback to ResultListener, forwarding success data and business errors
 * unchanged.
 */
class UpdateProfileCallback(private val resultListener: ResultListener<BaseResponse>) : ResponseCallback<BaseResponse>() {

    override fun onSuccess(data: BaseResponse) {
        resultListener.onSuccess(data)
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }


}
