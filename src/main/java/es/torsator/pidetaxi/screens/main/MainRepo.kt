/*
 * Turns screen-level requests into network calls. Each public method picks a call from
 * TripsApiManager, VehiclesApiManager or AppSettingsApiManager and hands it to the inherited
 * loadNetwork along with a ResponseCallback. That callback relays the outcome to the caller's
 * ResultListener. On success it unwraps the ResponseEntity and passes on only its entity; on
 * failure it passes on the BusinessError. The two estimate methods first copy their arguments into
 * a fresh request object. No state is kept between calls apart from the log tag.
 */
package es.torsator.pidetaxi.screens.main

import android.util.Log

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.EstimateRequest
import es.torsator.pidetaxi.entities.Preference
import es.torsator.pidetaxi.entities.PriceTypeEstimateRequest
import es.torsator.pidetaxi.entities.PriceTypeEstimateResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.TaxiMeterEstimateResponse
import es.torsator.pidetaxi.entities.VehicleResponse
import es.torsator.pidetaxi.network.manager.AppSettingsApiManager
import es.torsator.pidetaxi.network.manager.TripsApiManager
import es.torsator.pidetaxi.network.manager.VehiclesApiManager

/**
 * Has no fields besides TAG, so the result of one call never depends on an earlier call or on the
 * order of calls.
 */
class MainRepo : BaseRepo() {

    /**
     * Log tag used only by priceTypeEstimate; the other methods write nothing to the log.
     */
    private val TAG = "MainRepo"

    fun createTrip(
        createTripRequest: CreateTripRequest,
        resultListener: ResultListener<String>
    ) {
        // Success is forwarded only when the response carries an entity. With a null entity
        // neither onSuccess nor onError reaches resultListener, so the caller never hears back.
        // Every method below repeats this pattern.
        loadNetwork(TripsApiManager.createTrip(createTripRequest),
            object : ResponseCallback<ResponseEntity<String>>() {
                override fun onSuccess(data: ResponseEntity<String>) {
                    data.entity?.let {
                        resultListener.onSuccess(it)
                    }
                }

                // The BusinessError produced by loadNetwork is handed to the listener unchanged,
                // with no logging or mapping.
                override fun onFailed(businessError: BusinessError) {
                    resultListener.onError(businessError)
                }
            })
    }

    fun estimate(
        pickupAddress: Address,
        destinationAddress: Address,
        companyId: String,
        pickupDate: String,
        resultListener: ResultListener<TaxiMeterEstimateResponse>
    ) {
        val estimateRequest = EstimateRequest()
        estimateRequest.pickupAddress = pickupAddress
        estimateRequest.destinationAddress = destinationAddress
        estimateRequest.companyId = companyId
        // An empty pickupDate is not assigned, so the request keeps whatever value
        // EstimateRequest() gave it. Any non-empty string is copied as-is, without parsing or
        // validation.
        if (pickupDate.isNotEmpty()) {
            estimateRequest.pickupDate = pickupDate
        }
        loadNetwork(TripsApiManager.estimate(estimateRequest),
            object : ResponseCallback<ResponseEntity<TaxiMeterEstimateResponse>>() {
                override fun onSuccess(data: ResponseEntity<TaxiMeterEstimateResponse>) {
                    data.entity?.let {
                        resultListener.onSuccess(it)
                    }
                }

                override fun onFailed(businessError: BusinessError) {
                    resultListener.onError(businessError)
                }
            })
    }

    fun priceTypeEstimate(
        pickupAddress: Address,
        destinationAddress: Address,
        companyId: String,
        pickupDate: String,
        numberOfPassengers: Int?,
        bookingType: Int,
        bookingDate: Long?,
        userTimestamp: String?,
        agreedPriceType: String?,
        includesTolls: Boolean?,
        paymentMethod: String?,
        subscriberConfig: SubscriberConfig?,
        subscriberId: String?,
        subscriberUserId: String?,
        vehiclePreferences: List<Preference>?,
        driverPreferences: List<Preference>?,
        resultListener: ResultListener<PriceTypeEstimateResponse>
    ) {
        Log.d(TAG, "> priceTypeEstimate create!")

        // Nullable arguments are assigned exactly as given, null included. Only pickupDate is
        // filtered, by the same empty-string rule as in estimate.
        val priceTypeEstimateRequest = PriceTypeEstimateRequest()
        priceTypeEstimateRequest.pickupAddress = pickupAddress
        priceTypeEstimateRequest.destinationAddress = destinationAddress
        priceTypeEstimateRequest.numberOfPassengers = numberOfPassengers
        priceTypeEstimateRequest.companyId = companyId
        priceTypeEstimateRequest.bookingType = bookingType
        priceTypeEstimateRequest.bookingDate = bookingDate
        priceTypeEstimateRequest.userTimestamp = userTimestamp
        priceTypeEstimateRequest.agreedPriceType = agreedPriceType
        priceTypeEstimateRequest.includesTolls = includesTolls
        if (pickupDate.isNotEmpty()) {
            priceTypeEstimateRequest.pickupDate = pickupDate
        }
        priceTypeEstimateRequest.paymentMethod = paymentMethod
        priceTypeEstimateRequest.subscriberConfig = subscriberConfig
        priceTypeEstimateRequest.subscriberId = subscriberId
        priceTypeEstimateRequest.subscriberUserId = subscriberUserId
        priceTypeEstimateRequest.vehiclePreferences = vehiclePreferences
        priceTypeEstimateRequest.driverPreferences = driverPreferences

        loadNetwork(TripsApiManager.priceTypeEstimate(priceTypeEstimateRequest),
            object : ResponseCallback<ResponseEntity<PriceTypeEstimateResponse>>() {
                override fun onSuccess(data: ResponseEntity<PriceTypeEstimateResponse>) {
                    // The log runs before the null check, so a response with a null entity still
                    // appears in the log even though resultListener is not called.
                    Log.d(TAG, "> priceTypeEstimate onSuccess - ${data.entity}")
                    data.entity?.let {
                        resultListener.onSuccess(it)
                    }
                }

                override fun onFailed(businessError: BusinessError) {
                    // Logs the error code and message before the error is forwarded, matching the
                    // success-side log.
                    Log.d(
                        TAG,
                        "> priceTypeEstimate onFailed - ${businessError.errorCode} _ ${businessError.errorMessage}"
                    )
                    resultListener.onError(businessError)
                }
            })
    }

    fun getVehicles(
        lat: Double,
        lng: Double,
        lowerLeftPointLatitude: Double,
        lowerLeftPointLongitude: Double,
        upperRightPointLatitude: Double,
        upperRightPointLongitude: Double,
        resultListener: ResultListener<VehicleResponse>
    ) {
        // The first two coordinates are one point, and the other four are the lower-left and
        // upper-right corners of an area. They are passed on in the same order they were received.
        loadNetwork(VehiclesApiManager.getVehicles(
            lat,
            lng,
            lowerLeftPointLatitude,
            lowerLeftPointLongitude,
            upperRightPointLatitude,
            upperRightPointLongitude),
            object : ResponseCallback<ResponseEntity<VehicleResponse>>() {
                override fun onSuccess(data: ResponseEntity<VehicleResponse>) {
                    data.entity?.let {
                        resultListener.onSuccess(it)
                    }
                }

                override fun onFailed(businessError: BusinessError) {
                    resultListener.onError(businessError)
                }
            })
    }

    fun getAppSettings(
        resultListener: ResultListener<AppSettingsResponse>
    ) {
        // Takes no input; everything delivered to the listener comes from the server response.
        loadNetwork(AppSettingsApiManager.getAppSettings(),
            object : ResponseCallback<ResponseEntity<AppSettingsResponse>>() {
                override fun onSuccess(data: ResponseEntity<AppSettingsResponse>) {
                    data.entity?.let {
                        resultListener.onSuccess(it)
                    }
                }

                override fun onFailed(businessError: BusinessError) {
                    resultListener.onError(businessError)
                }
            })
    }
}
