package es.torsator.pidetaxi.screens.trips.details

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.TripDetails

class TripDetailsRepoGetTripDetailsCallback(private val resultListener: ResultListener<TripDetails>) :
    ResponseCallback<ResponseEntity<TripDetails>>() {

    override fun onSuccess(data: ResponseEntity<TripDetails>) {
        var result = data.entity
        // A null entity calls neither onSuccess nor onError, so the listener is never notified for
        // that response.
        if (result != null) {
            resultListener.onSuccess(result)
        }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }

}
