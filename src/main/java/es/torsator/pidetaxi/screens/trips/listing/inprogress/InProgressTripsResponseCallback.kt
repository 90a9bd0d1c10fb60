/*
 * Adapts the network callback for a page of in-progress trips to a ResultListener. On success it
 * passes on the unwrapped ListBaseResponse, and on failure it forwards the BusinessError. A
 * success whose entity is null reaches neither listener method.
 */
package es.torsator.pidetaxi.screens.trips.listing.inprogress

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.Trip

class InProgressTripsResponseCallback(private val resultListener: ResultListener<ListBaseResponse<List<Trip>>>) : ResponseCallback<ResponseEntity<ListBaseResponse<List<Trip>>>>() {

    override fun onSuccess(data: ResponseEntity<ListBaseResponse<List<Trip>>>) {
        data.entity?.let {
            resultListener.onSuccess(it)
        }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
