/*
 * Wraps three PaymentApiManager calls in BaseRepo.loadNetwork, each with its own callback class
 * built around the presenter's ResultListener. The calls fetch one page of credit cards, delete a
 * subscriber account by id, and delete any other payment method by id.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.listing

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.network.manager.PaymentApiManager

class UserPaymentsRepo : BaseRepo() {

    fun getUserPayments(page: Int, resultListener: ResultListener<ListBaseResponse<List<CreditCardInfo>>>) {
        loadNetwork(PaymentApiManager.getUserPayments(page), GetUserPaymentsCallback(resultListener))
    }

    fun deleteSubscriberAccount(subscriberId: String, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(PaymentApiManager.deleteSubscriberPayment(subscriberId), DeleteSubscriberAccountCallback(resultListener))
    }

    /**
     * Only the id is sent; the type held in the presenter's PaymentMethodModel does not reach this
     * call.
     */
    fun deletePayment(paymentId: String, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(PaymentApiManager.deletePayment(paymentId), DeletePaymentCallback(resultListener))
    }
}
