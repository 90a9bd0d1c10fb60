/*
 * Declares the Retrofit GETs for one company and for a list of companies around a coordinate, with
 * both paths taken from CompanyApiManager constants.
 */
package es.torsator.pidetaxi.network.apis

import es.torsator.pidetaxi.entities.CompaniesResponse
import es.torsator.pidetaxi.entities.CompanyResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.manager.CompanyApiManager
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Servicios para compañías
 */
interface CompanyApi {
    /**
     * La compañía cuya zona contiene las coordenadas
     */
    @GET(CompanyApiManager.GET_COMPANY)
    fun getCompany(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("companyId") companyId: String?
    ): Observable<ResponseEntity<CompanyResponse>>

    /**
     * In getCompany, Retrofit leaves companyId out of the URL when it is null. Here every
     * parameter is non-null, so all four always appear, and the flags are sent as true or false.
     */
    @GET(CompanyApiManager.GET_COMPANIES)
    fun getCompanies(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("onlyWithActiveSubscribers") onlyWithActiveSubscribers: Boolean,
        @Query("taxiOnTheFly") taxiOnTheFly: Boolean
    ): Observable<ResponseEntity<CompaniesResponse>>
}
