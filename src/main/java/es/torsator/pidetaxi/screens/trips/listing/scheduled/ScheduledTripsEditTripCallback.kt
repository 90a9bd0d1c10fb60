/*
 * Adapts the edit-trip response callback to a ResultListener<String>. A successful response passes
 * its entity to onSuccess, and a failure passes the BusinessError on unchanged.
 */
package es.torsator.pidetaxi.screens.trips.listing.scheduled

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ResponseEntity

class ScheduledTripsEditTripCallback(private val resultListener: ResultListener<String>) : ResponseCallback<ResponseEntity<String>>() {

    override fun onSuccess(data: ResponseEntity<String>) {
        // If the response has no entity, neither listener method is called.
        data.entity?.let {
            resultListener.onSuccess(it)
        }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }

}
