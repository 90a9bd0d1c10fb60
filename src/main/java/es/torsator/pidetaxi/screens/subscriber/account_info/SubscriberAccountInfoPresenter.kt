/*
 * Activates the subscriber account passed in the screen's bundle. getSubscriberAccountFromBundle
 * parses the account, and createSubscriberAccountRequestModel pairs it with the PIN.
 * activateSubscriberAccount then sends the request through SubscriberAccountInfoRepo, showing
 * loading while it runs and reporting to the attached view.
 */
package es.torsator.pidetaxi.screens.subscriber.account_info

import android.os.Bundle

import com.google.gson.Gson

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ActivateSubscriberAccountRequest
import es.torsator.pidetaxi.entities.SubscriberDataAccount

class SubscriberAccountInfoPresenter :
    BasePresenterImpl<SubscriberAccountInfoContract.View, SubscriberAccountInfoRepo>(),
    SubscriberAccountInfoContract.Presenter {

    override var repository = SubscriberAccountInfoRepo()

    /**
     * Gson parses the JSON string; a null bundle or a missing key gives null without parsing.
     */
    override fun getSubscriberAccountFromBundle(bundle: Bundle?): SubscriberDataAccount? =
        bundle?.getString("subscriberAccount")?.let { Gson().fromJson(it, SubscriberDataAccount::class.java) }

    override fun createSubscriberAccountRequestModel(subscriberAccount: SubscriberDataAccount?, pin: String): ActivateSubscriberAccountRequest? {
        return subscriberAccount?.let {
            ActivateSubscriberAccountRequest().apply {
                subscriberId = it.subscriberId
                subscriberUserId = it.subscriberUserId
                email = it.email
                // The PIN typed on the screen goes out in the request's password field; the ids
                // and e-mail come from the account.
                password = pin
            }
        }
    }

    override fun activateSubscriberAccount(request: ActivateSubscriberAccountRequest) {
        mView?.showLoading()
        repository.activateSubscriberAccount(request, object : ResultListener<SubscriberDataAccount> {
            override fun onSuccess(data: SubscriberDataAccount) {
                mView?.hideLoading()
                mView?.onActivateSubscriberAccountSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // The view gets the message for the error's code, or null when the error carries
                // no code. Loading is hidden first, as on success.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
