/*
 * Asks CompanyApiManager for the companies around a point that have active subscribers and offer
 * taxi on the fly. Unwraps the ResponseEntity for the listener.
 */
package es.torsator.pidetaxi.screens.taxionthefly

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CompaniesResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.manager.CompanyApiManager

class TaxiOnTheFlyRepo : BaseRepo() {

    fun getCompanies(latitude: Double, longitude: Double, resultListener: ResultListener<CompaniesResponse>) {
        // Both flags are fixed to true here, so callers cannot widen the search.
        loadNetwork(CompanyApiManager.getCompanies(latitude, longitude, onlyWithActiveSubscribers = true, taxiOnTheFly = true),
            object : ResponseCallback<ResponseEntity<CompaniesResponse>>() {
                override fun onSuccess(data: ResponseEntity<CompaniesResponse>) {
                    // Only a non-null entity reaches onSuccess; a failure passes its BusinessError
                    // to onError unchanged.
                    data.entity?.let { resultListener.onSuccess(it) }
                }

                override fun onFailed(businessError: BusinessError) {
                    resultListener.onError(businessError)
                }
            })
    }
}
