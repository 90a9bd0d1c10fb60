/*
 * Keeps the trip that is not yet rated in LocalStorage and sends ratings through RatingRepo.
 * saveTripData sets the not-rated flag and clearRatingData unsets it. rateTrip does not change the
 * flag on either outcome.
 */
package es.torsator.pidetaxi.screens.rating

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.RateRequest
import es.torsator.pidetaxi.storage.LocalStorage

class RatingPresenter : BasePresenterImpl<RatingContract.View, RatingRepo>(), RatingContract.Presenter {

    override var repository = RatingRepo()

    override fun saveTripData(tripId: String?, driverName: String?) {
        // A null id or a null name leaves the stored value as it was, but the flag is set either
        // way.
        tripId?.let { LocalStorage.saveLastTripId(it) }
        driverName?.let { LocalStorage.saveLastDriverName(it) }
        LocalStorage.setLastTripNotRated(true)
    }

    override fun rateTrip(tripId: String, rateRequest: RateRequest) {
        mView?.showLoading()
        repository.rateTrip(tripId, rateRequest, object : ResultListener<BaseResponse> {
            override fun onSuccess(data: BaseResponse) {
                mView?.hideLoading()
                mView?.onRateTripSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // The error code, when present, is mapped to a message; with a null code showError
                // receives null.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }

    override fun clearRatingData() {
        LocalStorage.setLastTripNotRated(false)
    }
}
