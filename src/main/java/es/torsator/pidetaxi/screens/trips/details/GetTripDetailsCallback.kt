/*
 * Adapts the trip-details response to a ResultListener by unwrapping the ResponseEntity, so the
 * listener gets either a TripDetails or an error.
 */
package es.torsator.pidetaxi.screens.trips.details

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.TripDetails

class GetTripDetailsCallback(private val resultListener: ResultListener<TripDetails>) :
    ResponseCallback<ResponseEntity<TripDetails>>() {

    override fun onSuccess(data: ResponseEntity<TripDetails>) {
        var result = data.entity
        // An answer without an entity fails, so the listener always hears back.
        if (result != null) {
            resultListener.onSuccess(result)
        } else {
            // Going through onFailed keeps a single error path; the BusinessError here is built
            // with no arguments, so it carries only its defaults.
            onFailed(BusinessError())
        }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }

}
