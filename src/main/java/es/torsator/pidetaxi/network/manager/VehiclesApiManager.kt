/*
 * Exposes the vehicles GET through secureRequest, passing the point and the two box corners
 * straight through to VehiclesApi.
 */
package es.torsator.pidetaxi.network.manager

import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.VehicleResponse
import es.torsator.pidetaxi.network.apis.VehiclesApi
import io.reactivex.Observable

object VehiclesApiManager : ApiManager() {

    /**
     * The vehicles near the point, within the map's visible bounds.
     */
    fun getVehicles(latitude: Double, longitude: Double, lowerLeftLatitude: Double, lowerLeftLongitude: Double,
                    upperRightLatitude: Double, upperRightLongitude: Double): Observable<ResponseEntity<VehicleResponse>> {
        // The values are forwarded by position in declaration order, so the caller's argument
        // order decides which query parameter each value fills.
        return secureRequest(VehiclesApi::class.java).getVehicles(latitude, longitude, lowerLeftLatitude,
            lowerLeftLongitude, upperRightLatitude, upperRightLongitude)
    }
}
