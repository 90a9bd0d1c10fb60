/*
 * Wraps the trip endpoints of TripsApi. Each method calls secureRequest for a TripsApi on every
 * call and returns the Observable from the matching method, with its arguments unchanged. No
 * method here uses insecureRequest, and none adds logic beyond this forwarding.
 */
package es.torsator.pidetaxi.network.manager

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
import es.torsator.pidetaxi.network.apis.TripsApi
import io.reactivex.Observable

/**
 * this is the implementation of the [TripsApi]
 */
object TripsApiManager : ApiManager() {

    /**
     * The created trip comes back as a ResponseEntity of String, not of a Trip object.
     */
    fun createTrip(request: CreateTripRequest): Observable<ResponseEntity<String>> {
        return secureRequest(TripsApi::class.java).createTrip(request)
    }

    fun estimate(request: EstimateRequest): Observable<ResponseEntity<TaxiMeterEstimateResponse>> {
        return secureRequest(TripsApi::class.java).estimate(request)
    }

    /**
     * Forwards to TripsApi.fixedPriceEstimate, whose name differs from this one.
     */
    fun priceTypeEstimate(request: PriceTypeEstimateRequest): Observable<ResponseEntity<PriceTypeEstimateResponse>> {
        return secureRequest(TripsApi::class.java).fixedPriceEstimate(request)
    }

    /**
     * Answers with a bare BaseResponse rather than a ResponseEntity, as cancelTrip does.
     */
    fun rateTrip(tripId: String, request: RateRequest): Observable<BaseResponse> {
        return secureRequest(TripsApi::class.java).rateTrip(tripId, request)
    }

    /**
     * The three list methods take the same page number and differ only in the endpoint. Each page
     * arrives as a ListBaseResponse wrapping a List of Trip, inside a ResponseEntity.
     */
    fun getHistoryTrips(page: Int): Observable<ResponseEntity<ListBaseResponse<List<Trip>>>> {
        return secureRequest(TripsApi::class.java).getHistoryTrips(page)
    }

    fun getScheduledTrips(page: Int): Observable<ResponseEntity<ListBaseResponse<List<Trip>>>> {
        return secureRequest(TripsApi::class.java).getScheduledTrips(page)
    }

    fun getInProgressTrips(page: Int): Observable<ResponseEntity<ListBaseResponse<List<Trip>>>> {
        return secureRequest(TripsApi::class.java).getInProgressTrips(page)
    }

    fun cancelTrip(tripId: String): Observable<BaseResponse> {
        return secureRequest(TripsApi::class.java).cancelTrip(tripId)
    }

    fun getTripDetails(tripId: String): Observable<ResponseEntity<TripDetails>> {
        return secureRequest(TripsApi::class.java).getTripDetails(tripId)
    }

    /**
     * Reuses CreateTripRequest for the edit, sending it together with the tripId, and answers with
     * a String as createTrip does.
     */
    fun editTrip(tripId: String, request: CreateTripRequest): Observable<ResponseEntity<String>> {
        return secureRequest(TripsApi::class.java).editTrip(tripId, request)
    }

    /**
     * Takes only the tripId, and the policy comes back as a CancelationPolicyResponse.
     */
    fun getCancelationPolicy(tripId: String): Observable<ResponseEntity<CancelationPolicyResponse>> {
        return secureRequest(TripsApi::class.java).getCancelationPolicy(tripId)
    }

    /**
     * applyVoucher, createInvoice and payTrip each pair the tripId with a request body object and
     * return the answer inside a ResponseEntity.
     */
    fun applyVoucher(tripId: String, request: ApplyVoucherRequest): Observable<ResponseEntity<ApplyVoucherResponse>> {
        return secureRequest(TripsApi::class.java).applyVoucher(tripId, request)
    }

    fun createInvoice(tripId: String, request: CreateInvoiceRequest): Observable<ResponseEntity<CreateInvoiceResponse>> {
        return secureRequest(TripsApi::class.java).createInvoice(tripId, request)
    }

    fun payTrip(tripId: String, request: PayTripInvoiceRequest): Observable<ResponseEntity<PayResponse>> {
        return secureRequest(TripsApi::class.java).payTrip(tripId, request)
    }
}
