/*
 * Runs a password reset for an e-mail through ResetPasswordRepo and reports the outcome to the
 * attached view, if any.
 */
package es.torsator.pidetaxi.screens.resetpassword

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse

class ResetPasswordPresenter : BasePresenterImpl<ResetPasswordContract.View, ResetPasswordRepo>(),
    ResetPasswordContract.Presenter {

    override var repository = ResetPasswordRepo()

    /**
     * Loading is shown before the call and hidden on both outcomes before the view is told. A
     * failure reaches onActivationError with the BusinessError unchanged.
     */
    override fun resetPassword(email: String) {
        mView?.showLoading()
        repository.resetPassword(email, object : ResultListener<BaseResponse> {
            override fun onSuccess(data: BaseResponse) {
                mView?.hideLoading()
                mView?.onResetingPasswordSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.onActivationError(businessError)
            }
        })
    }
}
