/*
 * Declares the payment-methods listing. The presenter pages the user's credit cards, reads
 * subscriber and PayPal accounts directly, deletes methods and loads the app's payment method
 * names. The view gets each result or a removal error.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.listing

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.screens.payments.utils.PaymentMethodModel

/**
 * Contract for the screen that lists the user's payment methods.
 */
interface UserPaymentsContract {

    interface View : BaseView {

        fun showUserCreditCards(userCreditCards: ListBaseResponse<List<CreditCardInfo>>)

        fun onGettingAppPaymentMethodsSuccess(paymentMethods: List<String>)

        fun onDeletePaymentSuccess()

        /**
         * Gets back the method that could not be removed, so the message can name it through its
         * extraInfo.
         */
        fun showRemovePaymentError(paymentMethod: PaymentMethodModel)

        fun showRemoveSubscriberError()
    }

    interface Presenter {

        fun getUserPayments(page: Int)

        /**
         * Answers directly rather than through a view callback, and may return null.
         */
        fun getSubscriberAccounts(): List<SubscriberDataAccount>?

        fun deleteSubscriberAccount(subscriberId: String)

        fun deletePayment(paymentMethod: PaymentMethodModel)

        /**
         * Also answers directly, but the return type is non-null.
         */
        fun getPayPalAccounts(): List<PayPalInfo>

        fun getAppSettings()

        /**
         * Returns the list without cash entries.
         */
        fun filterPaymentMethods(paymentMethods: List<String>): List<String>
    }
}
