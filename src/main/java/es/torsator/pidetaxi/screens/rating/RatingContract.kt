package es.torsator.pidetaxi.screens.rating

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.RateRequest

interface RatingContract {
    interface View : BaseView {
        fun onRateTripSuccess()
    }

    interface Presenter : BasePresenter<View> {
        /**
         * Keeps the trip as the last one not rated yet, so the app asks again on its next start.
         */
        fun saveTripData(tripId: String?, driverName: String?)
        fun rateTrip(tripId: String, rateRequest: RateRequest)
        fun clearRatingData()
    }
}
