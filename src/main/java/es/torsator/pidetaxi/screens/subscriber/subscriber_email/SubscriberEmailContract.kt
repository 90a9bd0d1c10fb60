/*
 * Contract for linking a subscriber e-mail: the view hears whether the e-mail exists, that the
 * link request worked, or that the account is already linked.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_email

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.base.BusinessError

interface SubscriberEmailContract {

    interface View : BaseView {

        fun onEmailExists()

        fun onEmailDoesntExist()

        fun onSubscriberEmailRequestLinkSuccess()

        fun onAccountAlreadyLinked(businessError: BusinessError)
    }

    interface Presenter {

        fun requestSubscriberEmailLink(subscriberEmail: String)
    }
}
