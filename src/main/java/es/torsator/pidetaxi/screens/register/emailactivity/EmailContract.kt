/*
 * Pairs the presenter calls the email screen makes with the view callbacks it must answer:
 * verifyEmail leads to onVerifyEmailSuccess, which may call goToNextStep.
 */
package es.torsator.pidetaxi.screens.register.emailactivity

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.VerifyEmailResponse

class EmailContract {
    interface EmailView : BaseView {
        fun onVerifyEmailSuccess(verifyEmailResponse: VerifyEmailResponse)
        fun goToNextStep()
    }

    interface EmailPresenter {
        fun saveEmailInTempUser(email: String)
        fun verifyEmail(email: String)
    }
}
