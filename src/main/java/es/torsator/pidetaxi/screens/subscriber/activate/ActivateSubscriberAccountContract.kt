/*
 * Contract for finding, by e-mail, the subscriber accounts not yet activated; the view receives
 * them as a list.
 */
package es.torsator.pidetaxi.screens.subscriber.activate

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.SubscriberDataAccount

interface ActivateSubscriberAccountContract {

    interface View : BaseView {

        fun onGettingUnactivatedSubscriberAccountsSuccessful(data: List<SubscriberDataAccount>)
    }

    interface Presenter {

        fun getUnActivatedAccounts(email: String)
    }
}
