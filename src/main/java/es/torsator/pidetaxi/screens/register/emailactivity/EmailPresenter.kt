/*
 * Passes email work to EmailRepo and relays the results to the attached view. verifyEmail shows a
 * loading indicator and hides it in both the success and error callbacks. On success the response
 * goes to onVerifyEmailSuccess; on error a message is looked up from the error code and shown.
 */
package es.torsator.pidetaxi.screens.register.emailactivity

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.VerifyEmailResponse

class EmailPresenter : BasePresenterImpl<EmailContract.EmailView, EmailRepo>(), EmailContract.EmailPresenter {

    override var repository: EmailRepo = EmailRepo()
    private var lastEmail: String? = null

    override fun saveEmailInTempUser(email: String) {
        repository.saveEmailInTempUser(email)
    }

    override fun verifyEmail(email: String) {
        // mView is nullable, so if the view has detached, the loading calls and results are
        // silently dropped.
        mView?.showLoading()
        this.lastEmail = email

        repository.verifyEmail(email, object : ResultListener<VerifyEmailResponse> {
            override fun onSuccess(data: VerifyEmailResponse) {
                mView?.hideLoading()
                mView?.onVerifyEmailSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // When errorCode is null, let yields null and showError receives null.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
