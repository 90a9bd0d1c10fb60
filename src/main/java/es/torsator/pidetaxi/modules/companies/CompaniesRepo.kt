/*
 * Fetches the company for a point through CompanyApiManager and unwraps the ResponseEntity payload
 * before handing it to the listener.
 */
package es.torsator.pidetaxi.modules.companies

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CompanyResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.manager.CompanyApiManager

class CompaniesRepo : BaseRepo() {

    fun getCompany(latitude: Double, longitude: Double, companyId: String?, resultListener: ResultListener<CompanyResponse>) {
        loadNetwork(CompanyApiManager.getCompany(latitude, longitude, companyId),
            object : ResponseCallback<ResponseEntity<CompanyResponse>>() {
                override fun onSuccess(data: ResponseEntity<CompanyResponse>) {
                    // A response whose entity is null calls neither onSuccess nor onError.
                    data.entity?.let { resultListener.onSuccess(it) }
                }

                // Failures pass through as the same BusinessError.
                override fun onFailed(businessError: BusinessError) {
                    resultListener.onError(businessError)
                }
            })
    }
}
