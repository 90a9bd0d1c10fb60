/*
 * Decides which step follows an e-mail submitted by the subscriber screen. The existence check is
 * purely local, matching the address against the subscriber entries of the stored user, while
 * sending a verification link goes through the repository asynchronously. Every outcome is
 * reported back through the nullable view, so a detached view simply receives nothing.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_email

import android.util.Log

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.SubscriberEmailLinkRequest
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.ErrorCode

class SubscriberEmailPresenter : BasePresenterImpl<SubscriberEmailContract.View, SubscriberEmailRepo>(),
    SubscriberEmailContract.Presenter {
    override var repository: SubscriberEmailRepo = SubscriberEmailRepo()

    /**
     * Runs synchronously, so the loading indicator is shown and hidden within the same call.
     */
    fun checkSubscriberUserEmails(email: String) {
        mView?.showLoading()
        // Null when no user is stored or it has no subscriber data; both count as not found below.
        val subscriberDataList = LocalStorage.getUser()?.subscriberData
        val filteredList: List<SubscriberDataAccount>? =
            subscriberDataList?.filter { it.email.equals(email, ignoreCase = true) }
        if (filteredList.isNullOrEmpty()) {
            mView?.hideLoading()
            mView?.onEmailDoesntExist()
        } else {
            mView?.hideLoading()
            mView?.onEmailExists()
        }
    }

    override fun requestSubscriberEmailLink(subscriberEmail: String) {
        mView?.showLoading()
        val request = SubscriberEmailLinkRequest()
        request.mailToLink = subscriberEmail
        repository.requestSubscriberEmailLink(request, object : ResultListener<ResponseEntity<BaseResponse>> {
            override fun onSuccess(data: ResponseEntity<BaseResponse>) {
                mView?.hideLoading()
                mView?.onSubscriberEmailRequestLinkSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                Log.d("SubscriberEmailPresenter", ">>> requestSubscriberEmailLink onError-> ${businessError.errorCode}")
                // 10030: the e-mail is already linked to an account
                if (businessError.errorCode == ErrorCode.SUBSCRIBER_ACCOUNT_ALREADY_LINKED) {
                    mView?.onAccountAlreadyLinked(businessError)
                } else {
                    // A null error code passes null to showError instead of a looked-up message.
                    mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
                }
            }
        })
    }
}
