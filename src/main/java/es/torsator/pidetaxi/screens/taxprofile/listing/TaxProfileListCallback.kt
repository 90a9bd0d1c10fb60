/*
 * Adapts the list request's ResponseCallback to a ResultListener, unwrapping the TaxData list from
 * the ResponseEntity before passing it on.
 */
package es.torsator.pidetaxi.screens.taxprofile.listing

import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.TaxData

class TaxProfileListCallback(private val resultListener: ResultListener<List<TaxData>>) : ResponseCallback<ResponseEntity<List<TaxData>>>() {

    override fun onSuccess(data: ResponseEntity<List<TaxData>>) {
        // When entity is null, neither onSuccess nor onError is called, so the listener receives
        // no result at all.
        data.entity?.let {
            resultListener.onSuccess(it)
        }
    }

    override fun onFailed(businessError: BusinessError) {
        resultListener.onError(businessError)
    }

}
