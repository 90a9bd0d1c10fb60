/*
 * Defines the calls between the add-payment-method screen and its presenter: the presenter loads
 * payment types and adds cards, and the view receives the results.
 */
package es.torsator.pidetaxi.screens.payments.app_payment_methods.listing

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.AddCreditCardResponse

interface AppPaymentMethodsContract {

    interface View : BaseView {

        fun onGettingAppPaymentMethodsSuccess(
            appPaymentMethods: List<String>
        )

        fun onAddCreditCardSuccess(
            addCreditCardResponse: AddCreditCardResponse
        )

    }

    interface Presenter {

        fun getAppSettings()

        fun filterPaymentMethods(paymentMethods: List<String>): List<String>

        fun addCreditCard()

    }

}
