/*
 * Adapts the history-trips response to a ResultListener by unwrapping the ResponseEntity and
 * handing on the ListBaseResponse page wrapper as received.
 */
package es.torsator.pidetaxi.screens.trips.listing.history

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.Trip

class GetHistoryTripsCallback(private val resultListener: ResultListener<ListBaseResponse<List<Trip>>>) :
    ResponseCallback<ResponseEntity<ListBaseResponse<List<Trip>>>>() {

    /**
     * The whole ListBaseResponse goes on, not just its list, so the listener also gets whatever
     * paging data it carries.
     */
    override fun onSuccess(data: ResponseEntity<ListBaseResponse<List<Trip>>>) {
        var result = data.entity
        // A null entity is dropped without calling either listener method; only a non-null page
        // list reaches onSuccess.
        if (result != null) {
            resultListener.onSuccess(result)
        }
    }

    /**
     * A failure passes its BusinessError on unchanged.
     */
    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }

}
