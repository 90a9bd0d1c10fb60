package es.torsator.pidetaxi.network.manager

import es.torsator.pidetaxi.entities.ActivateSubscriberAccountRequest
import es.torsator.pidetaxi.entities.AddCreditCardResponse
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.InitAddPayPalResponse
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.network.apis.PaymentApi
import io.reactivex.Observable

object PaymentApiManager: ApiManager() {
    private const val PAYMENTS_BASE_API = "payment/v1/payments"

    /**
     * LIST and ADD share the same path, "payment/v1/payments"; the HTTP method in PaymentApi tells
     * them apart.
     */
    const val LIST = PAYMENTS_BASE_API
    const val ADD = PAYMENTS_BASE_API
    /**
     * Resolves to "payment/v1/payments/{paymentId}"; Retrofit fills {paymentId} from the matching
     * path parameter.
     */
    const val DELETE = PAYMENTS_BASE_API + "/{paymentId}"

    /**
     * Resolves to "payment/v1/payments/securepayment".
     */
    const val ADD_SECURE_PAYMENT = PAYMENTS_BASE_API + "/securepayment"
    const val INIT_ADD = "mobile/v1/client/payments"
    /**
     * Public and different from SubscriberApiManager's private SUBSCRIBER_BASE_API, which is
     * "mobile/v1/client".
     */
    const val SUBSCRIBER_BASE_API = "mobile/v1/client/subscribers"
    const val DELETE_SUBSCRIBER = SUBSCRIBER_BASE_API + "/{subscriberId}"
    /**
     * "mobile/v1/client/subscribers/activate", the same path as
     * SubscriberApiManager.ACTIVATE_SUBSCRIBER.
     */
    const val ACTIVATE_SUBSCRIBER = SUBSCRIBER_BASE_API + "/activate"


    /**
     *
     * This is the implementation of the [PaymentApi]
     * @param page
     */
    fun getUserPayments(page: Int): Observable<ResponseEntity<ListBaseResponse<List<CreditCardInfo>>>> {
        return secureRequest(PaymentApi::class.java).getUserPayments(page)
    }

    /**
     *
     * This is the implementation of the [PaymentApi]
     * @param creditCardInfo
     */
    fun addPayment(creditCardInfo: CreditCardInfo): Observable<ResponseEntity<CreditCardInfo>>{
        return secureRequest(PaymentApi::class.java).addPayment(creditCardInfo)
    }

    /**
     *
     * This is the implementation of the [PaymentApi]
     *
     */
    fun addSecurePayment(): Observable<ResponseEntity<AddCreditCardResponse>>{
        return secureRequest(PaymentApi::class.java).addSecurePayment()
    }

    /**
     *
     * This is the implementation of the [PaymentApi]
     *
     * @param paymentId
     */
    fun deletePayment(paymentId: String): Observable<BaseResponse> {
        return secureRequest(PaymentApi::class.java).deletePayment(paymentId)
    }

    /**
     *
     * This is the implementation of the [PaymentApi]
     *
     * @param subscriberId
     */
    fun deleteSubscriberPayment(subscriberId: String): Observable<BaseResponse> {
        return secureRequest(PaymentApi::class.java).deleteSubscriberPayment(subscriberId)
    }

    /**
     *
     * This is the implementation of the [PaymentApi]
     *
     */
    fun initAddPayment(publicKey: String, authKey: String, keyType: String, paymentMethod: String): Observable<BaseResponse> {
        // Goes through paymentRequest, not secureRequest like the other calls here.
        return paymentRequest(PaymentApi::class.java).initAddPayment(publicKey, authKey, keyType, paymentMethod)
    }

    /**
     * This is the implementation of the [PaymentApi]
     *
     */
    fun initAddPayPalPayment(publicKey: String, authKey: String, keyType: String, paymentMethod: String): Observable<ResponseEntity<InitAddPayPalResponse>> {
        return paymentRequest(PaymentApi::class.java).initAddPayPalPayment(publicKey, authKey, keyType,paymentMethod)
    }


    /**
     *
     * This is the implementation of the [PaymentApi]
     *
     * @param activateSubscriberAccountRequest
     */
    fun activateSubscriberAccount(activateSubscriberAccountRequest: ActivateSubscriberAccountRequest): Observable<ResponseEntity<SubscriberDataAccount>> {
        return secureRequest(PaymentApi::class.java).activateSubscriberAccount(activateSubscriberAccountRequest)
    }
}
