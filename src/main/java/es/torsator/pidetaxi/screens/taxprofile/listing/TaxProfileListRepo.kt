/*
 * Starts the tax-profile list and delete requests through BaseRepo.loadNetwork. Each request gets
 * its own callback class, built around the caller's listener, which expects the list or the
 * delete's BaseResponse.
 */
package es.torsator.pidetaxi.screens.taxprofile.listing

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.network.manager.UserApiManager

class TaxProfileListRepo : BaseRepo() {

    fun getTaxProfileList(resultListener: ResultListener<List<TaxData>>) {
        loadNetwork(UserApiManager.getTaxProfiles(), TaxProfileListCallback(resultListener))
    }

    fun deleteTaxProfile(taxId: String, country: String, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(UserApiManager.deleteTaxProfile(taxId, country), TaxProfileDeleteCallback(resultListener))
    }
}
