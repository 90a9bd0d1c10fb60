/*
 * Sends a password change through ChangePasswordRepo and reports the outcome to the attached view,
 * showing a loader while the request runs.
 */
package es.torsator.pidetaxi.screens.changepassword

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ChangePasswordRequest

class ChangePasswordPresenter : BasePresenterImpl<ChangePasswordContract.View, ChangePasswordRepo>(),
    ChangePasswordContract.Presenter {

    override var repository = ChangePasswordRepo()

    override fun setNewPassword(changePasswordRequest: ChangePasswordRequest) {
        mView?.showLoading()
        repository.changePassword(changePasswordRequest, object : ResultListener<BaseResponse> {
            override fun onSuccess(data: BaseResponse) {
                // Both callbacks hide the loader before telling the view the result. If the view
                // detached while the request ran, mView is null and no view call happens.
                mView?.hideLoading()
                mView?.onPasswordChangedSuccessfully()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.showInvalidPassword(businessError)
            }
        })
    }
}
