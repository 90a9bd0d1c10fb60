/*
 * Retrofit declarations for place autocomplete and geocoding, plus a company's points-of-interest
 * list, all returning RxJava Observables. The maps paths start with a slash, so they resolve from
 * the root of the base URL's host. The getPOI path is relative and is appended to the base URL
 * path.
 */
package es.torsator.pidetaxi.network.apis

import es.torsator.pidetaxi.entities.GeoCodeData
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.POI
import es.torsator.pidetaxi.entities.Predictions
import es.torsator.pidetaxi.entities.ResponseEntity

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Servicios para lugares
 */
interface PlacesApi {
    @GET("/maps/api/place/autocomplete/json")
    fun autocomplete(
        @Query("key") key: String,
        @Query("input") searchText: String
    ): Observable<Predictions>

    /**
     * Retrofit leaves out query parameters whose value is null, so components, location and radius
     * act as optional filters; strictbounds is always sent.
     */
    @GET("/maps/api/place/autocomplete/json")
    fun autocompleteInSpecificCountry(
        @Query("key") key: String,
        @Query("input") searchText: String,
        @Query("language") language: String,
        @Query("components") components: String?,
        @Query("location") locationNarby: String?,
        @Query("radius") radius: String?,
        @Query("strictbounds") strictbounds: Boolean
    ): Observable<Predictions>


    @GET("/maps/api/geocode/json")
    fun addressDetails(
        @Query("key") key: String,
        @Query("place_id") searchText: String
    ): Observable<GeoCodeData>

    /**
     * Uses the same geocode endpoint as addressDetails, but looks up by a coordinate string passed
     * as searchText instead of by a place id.
     */
    @GET("/maps/api/geocode/json")
    fun addressDetailsByLatLng(
        @Query("key") key: String,
        @Query("latlng") searchText: String
    ): Observable<GeoCodeData>

    /**
     * Obtener la lista de puntos de interés
     */
    @GET("mobile/v1/companies/{companyId}/pois")
    fun getPOI(
        @Path("companyId") companyId: String,
        @Query("pageNumber") page: Int
    ): Observable<ResponseEntity<ListBaseResponse<MutableList<POI>>>>
}
