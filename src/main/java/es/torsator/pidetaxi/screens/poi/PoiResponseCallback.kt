/*
 * Adapts the response callback for POI list requests to a result listener. A success passes on the
 * unwrapped list response, and a failure passes on the business error.
 */
package es.torsator.pidetaxi.screens.poi

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.POI
import es.torsator.pidetaxi.entities.ResponseEntity

class PoiResponseCallback(private val resultListener: ResultListener<ListBaseResponse<MutableList<POI>>>) : ResponseCallback<ResponseEntity<ListBaseResponse<MutableList<POI>>>>() {
    override fun onSuccess(data: ResponseEntity<ListBaseResponse<MutableList<POI>>>) {
        // A null entity is dropped, so the listener then gets neither success nor error.
        data.entity?.let { resultListener.onSuccess(it) }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }
}
