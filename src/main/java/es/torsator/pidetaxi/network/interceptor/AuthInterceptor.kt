/*
 * Adds a bearer Authorization header from the stored login data to each request. When TokenUtils
 * reports the token expired, it first calls the refresh service synchronously and saves the
 * result, then reads the token back from LocalStorage.
 */
package es.torsator.pidetaxi.network.interceptor

import es.torsator.pidetaxi.entities.RefreshTokenResponse
import es.torsator.pidetaxi.network.manager.ApiManager
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.network.utils.TokenUtils
import es.torsator.pidetaxi.storage.LocalStorage
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * This interceptor adds the bearer Authorization header to every request, refreshing the access token first when it has expired.
 *
 */
internal class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        // The refresh runs inline with execute(). If it fails or has no body, the request still
        // goes ahead with whatever token is stored.
        if (TokenUtils.isTokenExpired()) {
            val tokenRequest = callRefreshToken()
            if (tokenRequest != null && tokenRequest.isSuccessful && tokenRequest.body() != null) {
                LocalStorage.updateAccessTokenInLocalStorage(tokenRequest)
            }
        }

        val token = LocalStorage.getLoginData()?.accessToken
        return chain.proceed(setAuthHeader(builder, token))
    }

    private fun setAuthHeader(builder: Request.Builder, token: String?): Request {
        // With no stored token, the request is sent without any Authorization header.
        token?.let {
            builder.header("Authorization", String.format("Bearer %s", it))
        }
        return builder.build()
    }

    /**
     * Call the refresh token service.
     */
    private fun callRefreshToken(): retrofit2.Response<RefreshTokenResponse>? {
        val loginData = LocalStorage.getLoginData()
        val refreshToken = loginData?.refreshToken

        // Returns null and skips the refresh when there is no login data or no refresh token.
        return if (loginData == null || refreshToken == null) {
            null
        } else UserApiManager.refreshUserToken(ApiManager.APP_ID, refreshToken,
                "refresh_token", "mobile").execute()
    }

}
