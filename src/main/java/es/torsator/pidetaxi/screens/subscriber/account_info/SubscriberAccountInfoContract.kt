/*
 * Contract for activating one subscriber account with a PIN. The presenter reads the account from
 * the screen's bundle, builds the request from it and sends it. The view gets the activated
 * account back.
 */
package es.torsator.pidetaxi.screens.subscriber.account_info

import android.os.Bundle

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.ActivateSubscriberAccountRequest
import es.torsator.pidetaxi.entities.SubscriberDataAccount

interface SubscriberAccountInfoContract {

    interface View : BaseView {

        fun onActivateSubscriberAccountSuccess(subscriberInfo: SubscriberDataAccount)
    }

    interface Presenter {

        /**
         * The account under "subscriberAccount" as JSON, or null.
         */
        fun getSubscriberAccountFromBundle(bundle: Bundle?): SubscriberDataAccount?

        /**
         * Null when there is no account to activate.
         */
        fun createSubscriberAccountRequestModel(subscriberAccount: SubscriberDataAccount?, pin: String): ActivateSubscriberAccountRequest?

        fun activateSubscriberAccount(request: ActivateSubscriberAccountRequest)
    }
}
