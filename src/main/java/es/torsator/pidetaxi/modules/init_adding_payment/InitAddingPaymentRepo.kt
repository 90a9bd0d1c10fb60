/*
 * Starts adding a payment method. Both methods pass the same four strings, in the same order, to
 * PaymentApiManager and hand that request to loadNetwork with a callback that wraps the listener.
 */
package es.torsator.pidetaxi.modules.init_adding_payment

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.InitAddPayPalResponse
import es.torsator.pidetaxi.network.manager.PaymentApiManager

class InitAddingPaymentRepo : BaseRepo() {

    fun initAddPayment(publicKey: String, authKey: String, keyType: String, paymentMethod: String, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(PaymentApiManager.initAddPayment(publicKey, authKey, keyType, paymentMethod), InitAddPaymentCallback(resultListener))
    }

    /**
     * Differs from initAddPayment only in the endpoint called and in its listener receiving an
     * InitAddPayPalResponse instead of a BaseResponse.
     */
    fun initAddPayPalPayment(publicKey: String, authKey: String, keyType: String, paymentMethod: String, resultListener: ResultListener<InitAddPayPalResponse>) {
        loadNetwork(PaymentApiManager.initAddPayPalPayment(publicKey, authKey, keyType, paymentMethod), InitAddPayPalCallback(resultListener))
    }
}
