/*
 * Builds Retrofit instances that all use the Gson converter and RxJava2 call adapter but differ in
 * their OkHttp interceptor chain and base URL. Each public method creates a fresh
 * OkHttpClient.Builder, adds its interceptors and hands it to getRetrofitInstance, which builds
 * the client. The logging interceptor field is the only state the methods of one instance share.
 */
package es.torsator.pidetaxi.network.generator

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import es.torsator.pidetaxi.network.interceptor.AuthInterceptor
import es.torsator.pidetaxi.network.interceptor.NetworkInterceptor
import es.torsator.pidetaxi.network.interceptor.PaymentInterceptor
import es.torsator.pidetaxi.network.manager.ApiManager
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class ServiceGenerator {

    /**
     * We create a HttpLoggingInterceptor to log the HTTP Request and Response messages of our app.
     */
    private val interceptor: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        // HEADERS logs request and response lines and headers but no bodies, and redactHeader
        // masks the Authorization value in that log output.
        level = HttpLoggingInterceptor.Level.HEADERS
        redactHeader("Authorization")
    }

    fun secureRequest(): Retrofit {
        // Application interceptors run in the order added: NetworkInterceptor sets the common
        // headers, AuthInterceptor adds the token, and logging runs last, so it prints the headers
        // as they leave this chain.
        val okHttpClient = OkHttpClient.Builder().apply {
            addInterceptor(NetworkInterceptor())
            addInterceptor(AuthInterceptor())
            addInterceptor(interceptor)
        }

        return getRetrofitInstance(setTimeouts(okHttpClient))
    }

    fun insecureRequest(): Retrofit {
        val okHttpClient = OkHttpClient.Builder().apply {
            addInterceptor(NetworkInterceptor())
            addInterceptor(interceptor)
        }

        return getRetrofitInstance(setTimeouts(okHttpClient))
    }

    /**
     * Only logging is added, so neither the app headers nor a token are sent, and the base URL is
     * ApiManager.PLACES instead of BASE_URL.
     */
    fun externalRequest(): Retrofit {
        val okHttpClient = OkHttpClient.Builder().apply {
            addInterceptor(interceptor)
        }

        return getRetrofitInstance(setTimeouts(okHttpClient), ApiManager.PLACES)
    }

    /**
     * Sets 60-second connect, read and write timeouts on the given builder in place and returns
     * that same builder for chaining.
     */
    private fun setTimeouts(client: OkHttpClient.Builder):OkHttpClient.Builder {
        client.connectTimeout(60, TimeUnit.SECONDS)
        client.readTimeout(60, TimeUnit.SECONDS)
        client.writeTimeout(60, TimeUnit.SECONDS)
        return client
    }

    fun paymentRequest(): Retrofit {
        val okHttpClient = OkHttpClient.Builder().apply {
            // NetworkInterceptor is a network interceptor here, so it runs after every application
            // interceptor and logging does not show its headers. PaymentInterceptor runs after
            // AuthInterceptor and replaces its Authorization value. There is no setTimeouts call,
            // so OkHttp's default timeouts apply.
            networkInterceptors().add(NetworkInterceptor())
            addInterceptor(AuthInterceptor())
            addInterceptor(PaymentInterceptor())
            addInterceptor(interceptor)
        }

        return getRetrofitInstance(okHttpClient)
    }

    private fun getRetrofitInstance(okHttpClient: OkHttpClient.Builder, baseURL: String = ApiManager.BASE_URL): Retrofit {
        return Retrofit.Builder()
                .baseUrl(baseURL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient.build())
                .build()
    }

    private fun getCertificatePinner(): CertificatePinner {
        return CertificatePinner.Builder()
                .add("", "")
                .build()
    }

}
