/*
 * Stamps each request with the JSON content type and with application, language, device,
 * app-version and OS headers before passing it down the chain.
 */
package es.torsator.pidetaxi.network.interceptor

import es.torsator.pidetaxi.application.PideTaxiApp
import es.torsator.pidetaxi.network.manager.ApiManager
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.DeviceUtils
import es.torsator.pidetaxi.utils.language.LangUtility
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * This interceptor gives to all of the request the basic headers.
 *
 */
internal class NetworkInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request:Request = chain.request()
        val builder = request.newBuilder()
        // header() replaces any existing value of the same name, so these values override ones
        // already set on the request.
        builder.header("Content-Type", "application/json")

        builder.header("x-application-id", ApiManager.APP_ID)
        builder.header("lang", LangUtility.getLang())
        builder.header("x-os-name", "android")
        builder.header("x-device-uuid", LocalStorage.getDeviceUUID())
        builder.header("x-app-version", DeviceUtils.getAppVersion( PideTaxiApp.context))

        builder.header("x-os-type", "android")
        // Rebuilding with the original method and body leaves everything but the headers
        // unchanged.
        return chain.proceed(builder.method(request.method, request.body).build())

    }
}
