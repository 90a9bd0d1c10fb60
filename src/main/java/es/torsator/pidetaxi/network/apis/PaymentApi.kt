package es.torsator.pidetaxi.network.apis

import es.torsator.pidetaxi.entities.ActivateSubscriberAccountRequest
import es.torsator.pidetaxi.entities.AddCreditCardResponse
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.InitAddPayPalResponse
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberDataAccount

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Servicios para pago
 */
interface PaymentApi {

    /**
     * Inicializar el proceso para añadir medio de pago
     *
     * @param publicKey clave publica
     * @param authKey clave de autorización
     * @param keyType tipo de clave
     * @param paymentMethod tipo de medio de pago
     */
    @FormUrlEncoded
    @POST("mobile/v1/client/payments")
    fun initAddPayment(
            @Header("x-public-key") publicKey: String,
            @Header("x-authorization") authKey: String,
            @Header("x-key-type") keyType: String,
            @Field("paymentMethod") paymentMethod: String
    ): Observable<BaseResponse>


    /**
     * Inicializar el proceso para añadir medio de pago de PayPal
     *
     * @param publicKey clave publica
     * @param authKey clave de autorización
     * @param keyType tipo de clave
     * @param paymentMethod tipo de medio de pago
     */
    @FormUrlEncoded
    @POST("mobile/v1/client/payments")
    fun initAddPayPalPayment(
            @Header("x-public-key") publicKey: String,
            @Header("x-authorization") authKey: String,
            @Header("x-key-type") keyType: String,
            @Field("paymentMethod") paymentMethod: String
    ): Observable<ResponseEntity<InitAddPayPalResponse>>

    /**
     * Agregar un medio de pago al usuario
     *
     * @param payment información del pago
     */
    @POST("payment/v1/payments")
    fun addPayment(
            @Body payment: CreditCardInfo
    ): Observable<ResponseEntity<CreditCardInfo>>

    /**
     * Agregar un medio de pago al usuario, de manera segura
     */
    @POST("payment/v1/payments/securepayment")
    fun addSecurePayment(
    ): Observable<ResponseEntity<AddCreditCardResponse>>

    /**
     * Obtener los medios de pago del usuario
     *
     * @param page número de página
     */
    @GET("payment/v1/payments")
    fun getUserPayments(
            @Query("pageNumber") page: Int
    ): Observable<ResponseEntity<ListBaseResponse<List<CreditCardInfo>>>>

    /**
     * Eliminar medio de pago
     *
     * @param paymentId identificador del medio de pago
     */
    @DELETE("payment/v1/payments/{paymentId}")
    fun deletePayment(@Path("paymentId") paymentId: String): Observable<BaseResponse>

    /**
     * Activar cuenta de subscriptor
     */
    @POST("mobile/v1/client/subscribers/activate")
    fun activateSubscriberAccount(@Body request: ActivateSubscriberAccountRequest): Observable<ResponseEntity<SubscriberDataAccount>>

    /**
     * Eliminar la cuenta de subscriptor
     *
     * @param subscriberId id de la cuenta de subscriptor
     */
    @DELETE("mobile/v1/client/subscribers/{subscriberId}")
    fun deleteSubscriberPayment(@Path("subscriberId") subscriberId: String): Observable<BaseResponse>
}
