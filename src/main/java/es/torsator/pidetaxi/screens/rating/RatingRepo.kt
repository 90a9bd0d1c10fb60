/*
 * Posts a trip's rating through TripsApiManager and BaseRepo.loadNetwork, with RateTripCallback
 * built around the presenter's listener.
 */
package es.torsator.pidetaxi.screens.rating

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.RateRequest
import es.torsator.pidetaxi.network.manager.TripsApiManager

class RatingRepo : BaseRepo() {

    fun rateTrip(tripId: String, rateRequest: RateRequest, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(TripsApiManager.rateTrip(tripId, rateRequest), RateTripCallback(resultListener))
    }
}
