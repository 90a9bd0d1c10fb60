/*
 * Drives the verification screen through SubscriberEmailVerificationRepo with two requests:
 * checking an activation code and sending the link e-mail again. Both show loading and hide it on
 * every outcome. Both report failures the same way, through showError with the message for the
 * error code.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_email.verify

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberEmailLinkRequest
import es.torsator.pidetaxi.entities.SubscriberEmailVerificationRequest

class SubscriberEmailVerificationPresenter :
    BasePresenterImpl<SubscriberEmailVerificationContract.View, SubscriberEmailVerificationRepo>(),
    SubscriberEmailVerificationContract.Presenter {

    override var repository = SubscriberEmailVerificationRepo()

    /**
     * The returned ResponseEntity is not read; any success counts as a verified code.
     */
    override fun verifySubscriberEmailActivationCode(request: SubscriberEmailVerificationRequest) {
        mView?.showLoading()
        repository.verifySubscriberEmail(request, object : ResultListener<ResponseEntity<BaseResponse>> {
            override fun onSuccess(data: ResponseEntity<BaseResponse>) {
                mView?.hideLoading()
                mView?.onSubscriberEmailVerificationSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }

    override fun requestSubscriberEmailLink(email: String) {
        mView?.showLoading()
        // Only mailToLink is filled in; no other field of the request is set here.
        val request = SubscriberEmailLinkRequest()
        request.mailToLink = email
        repository.requestSubscriberEmailLink(request, object : ResultListener<ResponseEntity<BaseResponse>> {
            override fun onSuccess(data: ResponseEntity<BaseResponse>) {
                mView?.hideLoading()
                mView?.onSubscriberEmailRequestLinkSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // As in verification, showError gets the message mapped from the error code, or
                // null when the error has no code.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
