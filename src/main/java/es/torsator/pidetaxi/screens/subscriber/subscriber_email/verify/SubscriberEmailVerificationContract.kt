/*
 * Contract for the subscriber e-mail verification step. The presenter checks an activation code or
 * asks for the link e-mail again, and the view hears when either succeeds.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_email.verify

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.SubscriberEmailVerificationRequest

interface SubscriberEmailVerificationContract {

    interface View : BaseView {

        fun onSubscriberEmailVerificationSuccess()

        fun onSubscriberEmailRequestLinkSuccess()
    }

    interface Presenter {

        fun verifySubscriberEmailActivationCode(request: SubscriberEmailVerificationRequest)

        fun requestSubscriberEmailLink(email: String)
    }
}
