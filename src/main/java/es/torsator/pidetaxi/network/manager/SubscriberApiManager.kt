/*
 * Wraps the subscriber endpoints. The path constants all extend one client prefix, and every
 * method gets its proxy from secureRequest, so each call passes through the common-header and
 * bearer-token interceptors.
 */
package es.torsator.pidetaxi.network.manager

import es.torsator.pidetaxi.entities.ActivateSubscriberAccountRequest
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.SubscriberEmailLinkRequest
import es.torsator.pidetaxi.entities.SubscriberEmailVerificationRequest
import es.torsator.pidetaxi.network.apis.PaymentApi
import es.torsator.pidetaxi.network.apis.SubscriberApi
import io.reactivex.Observable

object SubscriberApiManager: ApiManager() {
    /**
     * Declared first: a const val may only use the ones declared before it.
     */
    private const val SUBSCRIBER_BASE_API = "mobile/v1/client"

    /**
     * The paths are relative, so REQUEST_VERIFY_SUBSCRIBER_EMAIL resolves under BASE_URL to
     * mobile/v1/client/subscribers/link.
     */
    const val REQUEST_VERIFY_SUBSCRIBER_EMAIL = SUBSCRIBER_BASE_API + "/subscribers/link"
    const val VERIFY_SUBSCRIBER_EMAIL = SUBSCRIBER_BASE_API + "/subscribers/verifyLink"
    const val ACTIVATE_SUBSCRIBER = SUBSCRIBER_BASE_API + "/subscribers/activate"
    /**
     * This is the bare subscribers collection path, mobile/v1/client/subscribers, which the three
     * constants above extend.
     */
    const val GET_UNACTIVE_SUBSCRIBERS = SUBSCRIBER_BASE_API + "/subscribers"


    /**
     *
     * @param email
     */
    fun getUnactivatedSubscribers(email: String): Observable<ResponseEntity<List<SubscriberDataAccount>>> {
        // Each call builds a new Retrofit and client, and nothing is cached between calls. The
        // HTTP request starts only when the returned Observable is subscribed.
        return secureRequest(SubscriberApi::class.java).getUnactivatedSubscriberAccount(email)
    }

    /**
     *
     * @param subscriberEmailLinkRequest
     */
    fun requestSubscriberEmailLink(subscriberEmailLinkRequest: SubscriberEmailLinkRequest): Observable<ResponseEntity<BaseResponse>> {
        // The request body is serialized by the Gson converter that getRetrofitInstance installs.
        return secureRequest(SubscriberApi::class.java).requestSubscriberEmailLink(subscriberEmailLinkRequest)
    }

    /**
     *
     * @param subscriberEmailVerificationRequest
     */
    fun verifySubscriberEmail(subscriberEmailVerificationRequest: SubscriberEmailVerificationRequest): Observable<ResponseEntity<BaseResponse>> {
        // The token may be refreshed first inside AuthInterceptor, before this request is sent.
        return secureRequest(SubscriberApi::class.java).verifySubscriberEmail(subscriberEmailVerificationRequest)
    }

    /**
     *
     * @param activateSubscriberAccountRequest
     */
    fun activateSubscriberAccount(activateSubscriberAccountRequest: ActivateSubscriberAccountRequest): Observable<ResponseEntity<SubscriberDataAccount>> {
        // Goes through the PaymentApi interface rather than SubscriberApi, with the same secure
        // client, just as PaymentApiManager.activateSubscriberAccount does.
        return secureRequest(PaymentApi::class.java).activateSubscriberAccount(activateSubscriberAccountRequest)
    }
}
