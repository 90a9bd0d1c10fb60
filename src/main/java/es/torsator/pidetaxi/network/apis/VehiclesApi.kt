/*
 * Declares the single GET for vehicles, sending a point plus the lower-left and upper-right
 * corners of a box as six double query parameters.
 */
package es.torsator.pidetaxi.network.apis

import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.VehicleResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Vehículos cercanos (radar)
 */
interface VehiclesApi {
    /**
     * All six parameters are non-null doubles, so each always appears in the query.
     */
    @GET("mobile/v1/vehicles")
    fun getVehicles(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("lowerLeftLatitude") lowerLeftLatitude: Double,
        @Query("lowerLeftLongitude") lowerLeftLongitude: Double,
        @Query("upperRightLatitude") upperRightLatitude: Double,
        @Query("upperRightLongitude") upperRightLongitude: Double
    ): Observable<ResponseEntity<VehicleResponse>>
}
