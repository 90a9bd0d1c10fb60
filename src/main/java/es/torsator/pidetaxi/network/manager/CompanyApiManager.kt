package es.torsator.pidetaxi.network.manager

import es.torsator.pidetaxi.entities.CompaniesResponse
import es.torsator.pidetaxi.entities.CompanyResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.apis.CompanyApi
import io.reactivex.Observable

object CompanyApiManager: ApiManager() {
    /**
     * Declared first: a const val may only use the ones declared before it.
     */
    private const val COMPANY_BASE_API = "mobile/v1"

    // Mobile
    const val GET_COMPANY = "/" + COMPANY_BASE_API + "/company/coords"
    /**
     * The leading "/" makes Retrofit resolve from the host root, e.g. "/mobile/v1/company/coords";
     * with a host-only BASE_URL that is the same URL.
     */
    const val GET_COMPANIES = "/" + COMPANY_BASE_API + "/companies/coords"


    /**
     * this is the implementation of the [CompanyApi]
     * @param latitude
     * @param longitude
     */
    fun getCompany(latitude: Double, longitude: Double, companyId: String?): Observable<ResponseEntity<CompanyResponse>> {
        return secureRequest(CompanyApi::class.java).getCompany(latitude, longitude, companyId)
    }

    /**
     * this is the implementation of the [CompanyApi]
     * @param latitude
     * @param longitude
     */
    fun getCompanies(latitude: Double, longitude: Double, onlyWithActiveSubscribers:Boolean = false, taxiOnTheFly:Boolean =false): Observable<ResponseEntity<CompaniesResponse>> {
        return secureRequest(CompanyApi::class.java).getCompanies(latitude, longitude, onlyWithActiveSubscribers, taxiOnTheFly)
    }
}
