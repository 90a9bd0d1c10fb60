/*
 * MainPresenter passes main-screen requests from the view to MainRepo and sends each
 * ResultListener outcome back to the view. These requests cover trip creation, fare estimates,
 * nearby vehicles and app settings. Most calls show a loading indicator before the request and
 * hide it before calling the success or error callback; estimate and getVehicles never touch it. A
 * polling Observable calls getVehicles on a timer using the map's visible region, and the caller
 * owns the returned Disposable. The other helpers compute values locally without the repository,
 * and every view call goes through mView?, so results arriving with no view attached are dropped.
 */
package es.torsator.pidetaxi.screens.main

import android.util.Log

import com.google.android.gms.maps.GoogleMap

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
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
import es.torsator.pidetaxi.screens.subscriber.utils.SubscriberUtils
import es.torsator.pidetaxi.utils.ErrorCode

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class MainPresenter : BasePresenterImpl<MainContract.View, MainRepo>(), MainContract.Presenter {
    /**
     * Log tag, used only by the two createTrip log lines.
     */
    private var TAG = "MainPresenter"

    /**
     * One MainRepo is created with each presenter and serves every request below.
     */
    override var repository = MainRepo()

    /**
     * The success payload is a plain String handed to onCreateTripSuccess; the full BusinessError
     * reaches the view on failure.
     */
    override fun createTrip(createTripRequest: CreateTripRequest) {
        mView?.showLoading()
        repository.createTrip(createTripRequest, object : ResultListener<String> {
            override fun onSuccess(data: String) {
                Log.d(TAG, "> Create Trip onSuccess -> $data")
                mView?.hideLoading()
                mView?.onCreateTripSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                Log.d(
                    TAG,
                    "> Create Trip OnError -> ${businessError.errorCode} _ ${businessError.errorMessage} _ ${businessError.message}"
                )
                // Hiding the loading indicator in both branches ensures it never outlives the
                // request, whichever way it ends.
                mView?.hideLoading()
                mView?.onCreateTripError(businessError)
            }
        })
    }

    /**
     * Issues the same repository.priceTypeEstimate request as priceTypeEstimate, with identical
     * arguments; only the view callbacks differ, and on error the BusinessError is discarded.
     */
    override fun estimateWithAgreedPrice(
        pickupAddress: Address,
        destinationAddress: Address,
        companyId: String,
        pickupDate: String,
        numberOfPassengers: Int?,
        bookingType: Int,
        bookingDate: Long?,
        userTimezone: String?,
        agreedPriceType: AgreedPriceTypes?,
        includesTolls: Boolean?,
        paymentMethod: String?,
        subscriberConfig: SubscriberConfig?,
        subscriberId: String?,
        subscriberUserId: String?,
        vehiclePreferences: List<Preference>?,
        driverPreferences: List<Preference>?
    ) {
        mView?.showLoading()
        // agreedPriceType is sent as its toString value, so a null type stays null in the request.
        repository.priceTypeEstimate(
            pickupAddress,
            destinationAddress,
            companyId,
            pickupDate,
            numberOfPassengers,
            bookingType,
            bookingDate,
            userTimezone,
            agreedPriceType?.toString,
            includesTolls,
            paymentMethod,
            subscriberConfig,
            subscriberId,
            subscriberUserId,
            vehiclePreferences,
            driverPreferences,
            object : ResultListener<PriceTypeEstimateResponse> {
                override fun onSuccess(data: PriceTypeEstimateResponse) {
                    mView?.hideLoading()
                    mView?.onEstimateWithAgreedPriceSuccess(data)
                }

                override fun onError(businessError: BusinessError) {
                    mView?.hideLoading()
                    mView?.onEstimateWithAgreedPriceFailed()
                }

            })
    }

    /**
     * Taximeter estimate with no loading indicator; failures reach the view without any error
     * details.
     */
    override fun estimate(
        pickupAddress: Address,
        destinationAddress: Address,
        companyId: String,
        pickupDate: String
    ) {
        repository.estimate(pickupAddress,
            destinationAddress,
            companyId,
            pickupDate,
            object : ResultListener<TaxiMeterEstimateResponse> {
                override fun onSuccess(data: TaxiMeterEstimateResponse) {
                    mView?.onEstimateSuccess(data)
                }

                override fun onError(businessError: BusinessError) {
                    mView?.onEstimateFailed()
                }

            })
    }

    /**
     * On error only onPriceTypeEstimateFailed is called, with no error code or message passed on.
     */
    override fun priceTypeEstimate(
        pickupAddress: Address,
        destinationAddress: Address,
        companyId: String,
        pickupDate: String,
        numberOfPassengers: Int?,
        bookingType: Int,
        bookingDate: Long?,
        userTimezone: String?,
        agreedPriceType: AgreedPriceTypes?,
        includesTolls: Boolean?,
        paymentMethod: String?,
        subscriberConfig: SubscriberConfig?,
        subscriberId: String?,
        subscriberUserId: String?,
        vehiclePreferences: List<Preference>?,
        driverPreferences: List<Preference>?
    ) {
        mView?.showLoading()
        repository.priceTypeEstimate(
            pickupAddress,
            destinationAddress,
            companyId,
            pickupDate,
            numberOfPassengers,
            bookingType,
            bookingDate,
            userTimezone,
            agreedPriceType?.toString,
            includesTolls,
            paymentMethod,
            subscriberConfig,
            subscriberId,
            subscriberUserId,
            vehiclePreferences,
            driverPreferences,
            object : ResultListener<PriceTypeEstimateResponse> {
                override fun onSuccess(data: PriceTypeEstimateResponse) {
                    mView?.hideLoading()
                    mView?.onPriceTypeEstimateSuccess(data)
                }

                override fun onError(businessError: BusinessError) {
                    mView?.hideLoading()
                    mView?.onPriceTypeEstimateFailed()
                }

            })
    }


    /**
     * lat/lng is the reference point, and the two corner pairs give the lower-left and upper-right
     * bounds of the area to search.
     */
    override fun getVehicles(
        lat: Double,
        lng: Double,
        lowerLeftPointLatitude: Double,
        lowerLeftPointLongitude: Double,
        upperRightPointLatitude: Double,
        upperRightPointLongitude: Double
    ) {
        // No loading indicator is shown here; getRadarDisposable calls this on every tick, every
        // 10 seconds.
        repository.getVehicles(
            lat,
            lng,
            lowerLeftPointLatitude,
            lowerLeftPointLongitude,
            upperRightPointLatitude,
            upperRightPointLongitude,
            object : ResultListener<VehicleResponse> {
                override fun onSuccess(data: VehicleResponse) {
                    mView?.onGettingVehiclesSuccess(data)
                }

                override fun onError(businessError: BusinessError) {
                    mView?.onGettingVehiclesFailed()
                }
            })
    }

    /**
     * Pure delegation to SubscriberUtils; nullability of input and output is whatever that helper
     * does.
     */
    override fun updateSubscriberInfoList(subscriberInfoList: List<SubscriberDataAccount>?): List<SubscriberDataAccount>? {
        return SubscriberUtils.updateSubscriberInfoList(subscriberInfoList)
    }

    /**
     * interval(0, 10000 ms) ticks at once and then every 10 seconds until the returned Disposable
     * is disposed. Disposing it is the only way to stop polling.
     */
    override fun getRadarDisposable(tripPickupAddress: Address?, map: GoogleMap?): Disposable {
        return Observable.interval(0, 10000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Long> {
                override fun accept(t: Long?) {
                    // If the pickup address, its location or the map is null, that tick does
                    // nothing, but polling carries on.
                    tripPickupAddress?.location?.let {
                        map?.run {
                            // nearLeft and farRight of the visible region supply the lower-left
                            // and upper-right corners for the vehicle search box.
                            getVehicles(
                                it.latitude!!,
                                it.longitude!!,
                                this.projection.visibleRegion.nearLeft.latitude,
                                this.projection.visibleRegion.nearLeft.longitude,
                                this.projection.visibleRegion.farRight.latitude,
                                this.projection.visibleRegion.farRight.longitude
                            )
                        }

                    }
                }
            })
    }

    /**
     * Returns true only when the pickup has no usable building number and there are no remarks.
     * For example, buildingNumber "0" with remarks "  " gives true, and buildingNumber "12" gives
     * false whatever the remarks.
     */
    override fun isNotesNeeded(
        createTripRequest: CreateTripRequest,
        tripPaymentMethod: String?
    ): Boolean {

        val buildingNumberPickup = createTripRequest.pickupAddress!!.buildingNumber
        val remarks = createTripRequest.remarks

        // "0" counts as missing, just like a blank value.
        if (buildingNumberPickup.isBlank() || buildingNumberPickup == "0") {
            if (remarks == null || remarks.isBlank()) {
                return true
            }
        }
        return false
    }

    /**
     * Keeps every preference whose relatedType is not "paymentMethods" and returns a new list. An
     * empty input gives an empty list.
     */
    override fun filterVehiclePreferences(preferences: List<Preference>): List<Preference>? {
        return preferences
            ?.filter { item -> item.relatedType != "paymentMethods" }
            ?.toMutableList()
    }

    /**
     * Picks the first promo in company order; returns null when the list is null or empty.
     */
    override fun getPromoFromCompany(company: Company): Promo? {
        val promos = company.promos
        return if (!promos.isNullOrEmpty()) promos[0] else null
    }

    /**
     * Errors are split in two: a version rejection goes to onVersionError, and every other error
     * goes to showError.
     */
    override fun getAppSettings() {
        mView?.showLoading()
        repository.getAppSettings(object : ResultListener<AppSettingsResponse> {
            override fun onSuccess(data: AppSettingsResponse) {
                mView?.hideLoading()
                mView?.onGettingAppSettingsSuccess(data)
            }

            override fun onError(businessError: BusinessError) {

                mView?.hideLoading()
                // 4111: the installed app version is no longer accepted
                if (businessError.errorCode == ErrorCode.INVALID_INSTALLED_VERSION) {
                    mView?.onVersionError(businessError.errorMessage)
                } else {
                    // The error code is turned into display text by BusinessError.getErrorMessage;
                    // when errorCode is null, showError receives null.
                    mView?.showError(
                        businessError.errorCode?.let { errorCode ->
                            BusinessError.getErrorMessage(
                                errorCode
                            )
                        }
                    )
                }

            }
        })
    }
}
