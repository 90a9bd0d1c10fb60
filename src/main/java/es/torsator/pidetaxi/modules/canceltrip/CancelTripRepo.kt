/*
 * Pairs each trip-id call from TripsApiManager with a callback that wraps the caller's listener,
 * and hands both to loadNetwork.
 */
package es.torsator.pidetaxi.modules.canceltrip

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.CancelationPolicyResponse
import es.torsator.pidetaxi.network.manager.TripsApiManager

class CancelTripRepo : BaseRepo() {

    fun cancelTrip(tripId: String, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(TripsApiManager.cancelTrip(tripId), CancelTripCallback(resultListener))
    }

    /**
     * CancelationPolicyCallback wraps the listener, which receives a CancelationPolicyResponse.
     */
    fun getCancelationPolicy(tripId: String, resultListener: ResultListener<CancelationPolicyResponse>) {
        loadNetwork(TripsApiManager.getCancelationPolicy(tripId), CancelationPolicyCallback(resultListener))
    }
}
