/*
 * Drives account activation for its view through ActivationRepo. Each request shows loading first,
 * and each listener hides it before telling the view the outcome.
 */
package es.torsator.pidetaxi.screens.activation.sms

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ActivateSmsRequest
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.LoginResponse

class SMSActivationPresenter : BasePresenterImpl<SMSActivationContract.View, ActivationRepo>(),
    SMSActivationContract.Presenter {

    override var repository = ActivationRepo()

    override fun activate(otp: String, email: String) {
        mView?.showLoading()
        // ActivateSmsRequest takes the email before the code, and the LoginResponse returned on
        // success is not passed to the view.
        repository.activate(ActivateSmsRequest(email, otp), object : ResultListener<LoginResponse> {
            override fun onSuccess(data: LoginResponse) {
                mView?.hideLoading()
                mView?.onActivationSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.onActivationError(businessError)
            }
        })
    }

    override fun resendActivationCode(email: String) {
        mView?.showLoading()
        repository.resendActivationCode(email, object : ResultListener<BaseResponse> {
            override fun onSuccess(data: BaseResponse) {
                mView?.hideLoading()
                mView?.onResendActivationCodeSuccess()
            }

            // A failed resend reports through onActivationError, so EmailActivationActivity
            // applies the same SMS-method check to it as to a failed activation.
            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.onActivationError(businessError)
            }
        })
    }
}
