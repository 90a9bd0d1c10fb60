/*
 * Exposes the app-settings GET as an Observable, obtaining the AppSettingsApi from insecureRequest
 * rather than secureRequest on each call.
 */
package es.torsator.pidetaxi.network.manager

import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.apis.AppSettingsApi
import io.reactivex.Observable

object AppSettingsApiManager : ApiManager() {

    /**
     * Read before login too, so no bearer token.
     */
    fun getAppSettings(): Observable<ResponseEntity<AppSettingsResponse>> {
        return insecureRequest(AppSettingsApi::class.java).getAppSettings()
    }
}
