/*
 * Adapts the scheduled-trips response callback to a ResultListener of one page of trips. A
 * successful response passes its entity to onSuccess, and a failure passes the BusinessError on as
 * it is. The presenter receives the result through the listener it handed to the repository.
 */
package es.torsator.pidetaxi.screens.trips.listing.scheduled

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.Trip

class ScheduledTripsGetScheduledTripsCallback(private val resultListener: ResultListener<ListBaseResponse<List<Trip>>>) : ResponseCallback<ResponseEntity<ListBaseResponse<List<Trip>>>>() {

    override fun onSuccess(data: ResponseEntity<ListBaseResponse<List<Trip>>>) {
        // If the response has no entity, the listener is never notified, so the presenter's
        // loading indicator stays on.
        data.entity?.let {
            resultListener.onSuccess(it)
        }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }

}
