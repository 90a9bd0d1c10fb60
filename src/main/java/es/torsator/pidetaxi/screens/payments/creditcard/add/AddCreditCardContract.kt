/*
 * The presenter takes the raw card fields as strings, together with the merchant code, terminal
 * and password sent to the gateway. The view is told of success with the resulting CreditCardInfo.
 */
package es.torsator.pidetaxi.screens.payments.creditcard.add

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.CreditCardInfo

/**
 * Contract for the screen that adds a credit card through PayTPV.
 */
interface AddCreditCardContract {

    interface View : BaseView {

        fun onAddPaymentSuccess(creditCardInfo: CreditCardInfo)
    }

    interface Presenter {

        fun connectWithPTPV(
            userName: String,
            ccNumber: String,
            cvv: String,
            expiryDate: String,
            merchantCode: String,
            terminal: String,
            password: String
        )
    }
}
