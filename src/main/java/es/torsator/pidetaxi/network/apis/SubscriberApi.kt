/*
 * Declares the Retrofit calls for subscriber accounts: a lookup of unactivated accounts by e-mail
 * and two POSTs that each send a request object as the body. All paths come from
 * SubscriberApiManager constants.
 */
package es.torsator.pidetaxi.network.apis

import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.SubscriberEmailLinkRequest
import es.torsator.pidetaxi.entities.SubscriberEmailVerificationRequest
import es.torsator.pidetaxi.network.manager.SubscriberApiManager
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Servicios para cuentas de subscriptor
 */
interface SubscriberApi {
    /**
     * The email goes out as a query parameter, and the answer is a ResponseEntity holding a list,
     * which can carry several accounts.
     */
    @GET(SubscriberApiManager.GET_UNACTIVE_SUBSCRIBERS)
    fun getUnactivatedSubscriberAccount(@Query("email") email: String): Observable<ResponseEntity<List<SubscriberDataAccount>>>

    @POST(SubscriberApiManager.REQUEST_VERIFY_SUBSCRIBER_EMAIL)
    fun requestSubscriberEmailLink(@Body request: SubscriberEmailLinkRequest): Observable<ResponseEntity<BaseResponse>>

    @POST(SubscriberApiManager.VERIFY_SUBSCRIBER_EMAIL)
    fun verifySubscriberEmail(@Body request: SubscriberEmailVerificationRequest): Observable<ResponseEntity<BaseResponse>>
}
