/*
 * Base for the per-feature API managers. Each helper builds a new ServiceGenerator and Retrofit,
 * so every call gets a fresh OkHttpClient, and returns a Retrofit proxy for the given interface.
 * paymentRequest uses the same secure client as secureRequest.
 */
package es.torsator.pidetaxi.network.manager

import es.torsator.pidetaxi.network.generator.ServiceGenerator

abstract class ApiManager {

    fun <T> secureRequest(apiClass: Class<T>): T {
        return ServiceGenerator().secureRequest().create(apiClass)
    }

    fun <T> insecureRequest(apiClass: Class<T>): T {
        return ServiceGenerator().insecureRequest().create(apiClass)
    }

    fun <T> paymentRequest(apiClass: Class<T>): T {
        return ServiceGenerator().secureRequest().create(apiClass)
    }

    fun <T> placesRequest(apiClass: Class<T>): T {
        return ServiceGenerator().externalRequest().create(apiClass)
    }

    companion object {
        // the system properties pidetaxi.places and pidetaxi.baseUrl point these at another server
        val PLACES: String get() = System.getProperty("pidetaxi.places", "https://maps.googleapis.com")

        /**
         * These are getters, so the system property is read on each access and a change applies to
         * clients built afterwards.
         */
        val BASE_URL: String get() = System.getProperty("pidetaxi.baseUrl", "https://api.service.example/")
        const val ACCOUNTS_URL = "https://accounts.service.example/"
        const val API_VERSION = "v1"
        const val APP_ID = "YOUR_APPLICATION_ID"

    }

}
