/*
 * Declares the one GET for the app's settings, answered inside a ResponseEntity;
 * AppSettingsApiManager reaches it through insecureRequest.
 */
package es.torsator.pidetaxi.network.apis

import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import io.reactivex.Observable
import retrofit2.http.GET

/**
 * Configuración de la aplicación
 */
interface AppSettingsApi {
    @GET("mobile/v1/appSettings")
    fun getAppSettings(): Observable<ResponseEntity<AppSettingsResponse>>
}
