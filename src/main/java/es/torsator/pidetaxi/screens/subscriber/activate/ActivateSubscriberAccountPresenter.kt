/*
 * Loads the subscriber accounts not yet activated for an email through
 * ActivateSubscriberAccountRepo and reports back to the attached view. Loading is shown before the
 * request and hidden on either outcome; success passes the list on, and failure shows the message
 * for the error code.
 */
package es.torsator.pidetaxi.screens.subscriber.activate

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.SubscriberDataAccount

class ActivateSubscriberAccountPresenter : BasePresenterImpl<ActivateSubscriberAccountContract.View, ActivateSubscriberAccountRepo>(), ActivateSubscriberAccountContract.Presenter {

    override var repository: ActivateSubscriberAccountRepo = ActivateSubscriberAccountRepo()

    override fun getUnActivatedAccounts(email: String) {
        // Every view call uses ?., so a detached view simply gets no updates when the request
        // ends.
        mView?.showLoading()
        repository.getUnactivatedSubscribers(email, object : ResultListener<List<SubscriberDataAccount>>{
            override fun onSuccess(data: List<SubscriberDataAccount>) {
                mView?.hideLoading()
                mView?.onGettingUnactivatedSubscriberAccountsSuccessful(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // If errorCode is null, let is skipped and showError receives null.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }

        })
    }
}
