/*
 * Wraps UserApiManager's two tax-profile calls. Each one starts its request through
 * BaseRepo.loadNetwork and hands only the ResponseEntity's entity, which may be null, to the
 * caller's ResultListener. A failure passes its BusinessError on unchanged.
 */
package es.torsator.pidetaxi.screens.taxprofile.add

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.network.manager.UserApiManager

class AddTaxProfileRepo : BaseRepo() {

    /**
     * The nullable listener type lets a search with no match succeed with null instead of failing.
     */
    fun searchTaxProfile(nif: String, countryCode: String, resultListener: ResultListener<TaxData?>) {
        loadNetwork(UserApiManager.searchTaxProfile(nif, countryCode), object : ResponseCallback<ResponseEntity<TaxData>>() {
            override fun onSuccess(data: ResponseEntity<TaxData>) {
                resultListener.onSuccess(data.entity)
            }

            override fun onFailed(businessError: BusinessError) {
                resultListener.onError(businessError)
            }
        })
    }

    /**
     * Unwraps the response as the search does, so a response without an entity still counts as
     * success and reports null.
     */
    fun addTaxProfile(taxData: TaxData, resultListener: ResultListener<TaxData?>) {
        loadNetwork(UserApiManager.addTaxProfile(taxData), object : ResponseCallback<ResponseEntity<TaxData>>() {
            override fun onSuccess(data: ResponseEntity<TaxData>) {
                resultListener.onSuccess(data.entity)
            }

            override fun onFailed(businessError: BusinessError) {
                resultListener.onError(businessError)
            }
        })
    }
}
