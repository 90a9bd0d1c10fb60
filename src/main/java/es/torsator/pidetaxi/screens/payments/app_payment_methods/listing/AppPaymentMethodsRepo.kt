/*
 * Asks the payment API to start adding a secure payment method through the base repo's network
 * loader, then passes the unwrapped result to the caller's listener. The caller receives either
 * the response entity or a business error.
 */
package es.torsator.pidetaxi.screens.payments.app_payment_methods.listing

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.AddCreditCardResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.manager.PaymentApiManager

/**
 * Repositorio con las llamadas a la capa de servicio.
 */
class AppPaymentMethodsRepo : BaseRepo() {

    fun addCreditCard(resultListener: ResultListener<AddCreditCardResponse>) {
        loadNetwork(
            PaymentApiManager.addSecurePayment(),
            object : ResponseCallback<ResponseEntity<AddCreditCardResponse>>() {
                override fun onSuccess(data: ResponseEntity<AddCreditCardResponse>) {
                    // If the response has no entity, neither listener method runs, so the caller
                    // gets no callback at all.
                    data.entity?.let {
                        resultListener.onSuccess(it)
                    }
                }

                override fun onFailed(businessError: BusinessError) {
                    // Failures pass the business error to the caller unchanged.
                    resultListener.onError(businessError)
                }
            }
        )
    }

}
