package es.torsator.pidetaxi.network.apis

import es.torsator.pidetaxi.entities.ApplyVoucherRequest
import es.torsator.pidetaxi.entities.ApplyVoucherResponse
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.CancelationPolicyResponse
import es.torsator.pidetaxi.entities.CreateInvoiceRequest
import es.torsator.pidetaxi.entities.CreateInvoiceResponse
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.EstimateRequest
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.PayResponse
import es.torsator.pidetaxi.entities.PayTripInvoiceRequest
import es.torsator.pidetaxi.entities.PriceTypeEstimateRequest
import es.torsator.pidetaxi.entities.PriceTypeEstimateResponse
import es.torsator.pidetaxi.entities.RateRequest
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.TaxiMeterEstimateResponse
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.entities.TripDetails

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Servicios para viajes
 */
interface TripsApi {
    /**
     * Obtener en precio del viaje
     */
    @POST("trips/v1/trips/fixed")
    fun fixedPriceEstimate(@Body request: PriceTypeEstimateRequest): Observable<ResponseEntity<PriceTypeEstimateResponse>>

    /**
     * Obtener el estimado de precios de la carrera
     */
    @POST("trips/v1/trips/estimate")
    fun estimate(@Body request: EstimateRequest): Observable<ResponseEntity<TaxiMeterEstimateResponse>>

    /**
     * Crear viaje
     */
    @POST("mobile/v1/trips")
    fun createTrip(@Body request: CreateTripRequest): Observable<ResponseEntity<String>>

    /**
     * Calificar viaje
     */
    @PUT("trips/v1/trips/{tripId}/rate")
    fun rateTrip(@Path("tripId") tripId: String, @Body request: RateRequest): Observable<BaseResponse>

    /**
     * Obtener el histórico de viajes
     */
    @GET("trips/v1/trips/history")
    fun getHistoryTrips(@Query("pageNumber") page: Int): Observable<ResponseEntity<ListBaseResponse<List<Trip>>>>

    /**
     * Obtener los viajes programados
     */
    @GET("trips/v1/trips/scheduled")
    fun getScheduledTrips(@Query("pageNumber") page: Int): Observable<ResponseEntity<ListBaseResponse<List<Trip>>>>

    /**
     * Obtener los viajes en progreso
     */
    @GET("trips/v1/trips/in-progress")
    fun getInProgressTrips(@Query("pageNumber") page: Int): Observable<ResponseEntity<ListBaseResponse<List<Trip>>>>

    /**
     * Cancelar viaje
     */
    @DELETE("trips/v1/trips/{tripId}")
    fun cancelTrip(@Path("tripId") tripId: String): Observable<BaseResponse>

    /**
     * Obtener el detalle de los viajes
     */
    @GET("trips/v1/trips/{tripId}")
    fun getTripDetails(@Path("tripId") tripId: String): Observable<ResponseEntity<TripDetails>>

    /**
     * Editar viaje
     */
    @PUT("mobile/v1/trips/{tripId}")
    fun editTrip(@Path("tripId") tripId: String, @Body request: CreateTripRequest): Observable<ResponseEntity<String>>

    /**
     * Obtener las tarifas de cancelación
     */
    @GET("trips/v1/trips/{tripId}/cancellationFee")
    fun getCancelationPolicy(@Path("tripId") tripId: String): Observable<ResponseEntity<CancelationPolicyResponse>>

    /**
     * Aplicar voucher
     */
    @POST("mobile/v1/trips/{tripId}/applyVoucher")
    fun applyVoucher(@Path("tripId") tripId: String, @Body request: ApplyVoucherRequest): Observable<ResponseEntity<ApplyVoucherResponse>>

    /**
     * Crear factura
     */
    @POST("mobile/v1/trips/{tripId}/invoices")
    fun createInvoice(@Path("tripId") tripId: String, @Body request: CreateInvoiceRequest): Observable<ResponseEntity<CreateInvoiceResponse>>

    /**
     * Pagar factura de viaje
     */
    @POST("mobile/v1/trips/{tripId}/pay")
    fun payTrip(@Path("tripId") tripId: String, @Body request: PayTripInvoiceRequest): Observable<ResponseEntity<PayResponse>>
}
