package es.torsator.pidetaxi.network.interceptor

import es.torsator.pidetaxi.storage.LocalStorage
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * This interceptor gives to all of the request the bearer Authorization header.
 *
 */
internal class PaymentInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request:Request = chain.request()
        val builder = request.newBuilder()

        // header() replaces any Authorization value set by an earlier interceptor.
        builder.header("Authorization", "Bearer " + LocalStorage.getLoginData()?.accessToken)
        return chain.proceed(builder.method(request.method, request.body).build())

    }
}
