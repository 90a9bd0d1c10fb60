/*
 * Declares the contract between the main screen's view and its presenter. The presenter accepts
 * requests for app settings, trip creation, nearby vehicles, a radar stream and three kinds of
 * fare estimate, and the View declares the matching result callbacks. The vehicle and estimate
 * callbacks have empty default bodies, so a view overrides only the ones it uses, while the
 * settings, trip-creation and version-error callbacks must be implemented. The price-type and
 * agreed-price estimates share one parameter list.
 */
package es.torsator.pidetaxi.screens.main

import com.google.android.gms.maps.GoogleMap

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.Preference
import es.torsator.pidetaxi.entities.PriceTypeEstimateResponse
import es.torsator.pidetaxi.entities.Promo
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.TaxiMeterEstimateResponse
import es.torsator.pidetaxi.entities.VehicleResponse
import es.torsator.pidetaxi.enums.AgreedPriceTypes

import io.reactivex.disposables.Disposable

interface MainContract {
    interface View : BaseView {
        fun onGettingAppSettingsSuccess(appSettingsResponse: AppSettingsResponse)
        fun onCreateTripSuccess(tripId: String)
        fun onCreateTripError(businessError: BusinessError)
        fun onVersionError(error: String?)
        /**
         * With these empty defaults, a view that does not override a callback ignores that result
         * without any error.
         */
        fun onGettingVehiclesFailed(){}
        fun onGettingVehiclesSuccess(vehicleResponse: VehicleResponse){}
        fun onEstimateFailed(){}
        fun onEstimateSuccess(estimateResponse:TaxiMeterEstimateResponse){}
        fun onPriceTypeEstimateSuccess(priceTypeEstimate: PriceTypeEstimateResponse){}
        fun onPriceTypeEstimateFailed(){}
        fun onEstimateWithAgreedPriceSuccess(priceTypeEstimate: PriceTypeEstimateResponse){}
        fun onEstimateWithAgreedPriceFailed(){}
    }

    interface Presenter{
        fun getAppSettings()
        fun createTrip(createTripRequest: CreateTripRequest)
        /**
         * Takes a center point plus the lower-left and upper-right corners of a bounding area,
         * each given as separate latitude and longitude values.
         */
        fun getVehicles(lat: Double, lng: Double, lowerLeftPointLatitude: Double, lowerLeftPointLongitude: Double, upperRightPointLatitude: Double, upperRightPointLongitude: Double)
        /**
         * Returns a Disposable, so the caller owns the subscription and must dispose it to stop
         * the updates.
         */
        fun getRadarDisposable(tripPickupAddress: Address?, map: GoogleMap?): Disposable
        /**
         * pickupDate defaults to an empty string when the caller omits it.
         */
        fun estimate(
            pickupAddress: Address,
            destinationAddress: Address,
            companyId: String,
            pickupDate: String = ""
        )

        /**
         * The parameters after bookingDate have no defaults, so callers must always pass them, and
         * they must use named arguments whenever an earlier defaulted parameter is skipped.
         */
        fun priceTypeEstimate(
            pickupAddress: Address,
            destinationAddress: Address,
            companyId: String,
            pickupDate: String = "",
            numberOfPassengers: Int? = null,
            bookingType: Int = 0,
            bookingDate: Long? = null,
            userTimezone: String?,
            agreedPriceType: AgreedPriceTypes?,
            includesTolls: Boolean?,
            paymentMethod: String?,
            subscriberConfig: SubscriberConfig?,
            subscriberId: String?,
            subscriberUserId: String?,
            vehiclePreferences: List<Preference>?,
            driverPreferences: List<Preference>?
        )

        /**
         * Takes the same parameters as priceTypeEstimate, and the View declares
         * onEstimateWithAgreedPriceSuccess and onEstimateWithAgreedPriceFailed for its outcome.
         */
        fun estimateWithAgreedPrice(
            pickupAddress: Address,
            destinationAddress: Address,
            companyId: String,
            pickupDate: String = "",
            numberOfPassengers: Int? = null,
            bookingType: Int = 0,
            bookingDate: Long? = null,
            userTimezone: String?,
            agreedPriceType: AgreedPriceTypes?,
            includesTolls: Boolean?,
            paymentMethod: String?,
            subscriberConfig: SubscriberConfig?,
            subscriberId: String?,
            subscriberUserId: String?,
            vehiclePreferences: List<Preference>?,
            driverPreferences: List<Preference>?
        )

        /**
         * Both the input and the returned list are nullable, so implementations must accept null
         * and callers must handle a null result.
         */
        fun updateSubscriberInfoList(subscriberInfoList: List<SubscriberDataAccount>?): List<SubscriberDataAccount>?

        fun isNotesNeeded(createTripRequest: CreateTripRequest, tripPaymentMethod: String?): Boolean

        /**
         * The result is nullable, so callers must handle the case where no Promo is returned for
         * the company.
         */
        fun getPromoFromCompany(company: Company): Promo?

        fun filterVehiclePreferences(preferences: List<Preference>): List<Preference>?
    }
}
