/*
 * Renews the session tokens through UserApiManager. It sends the stored refresh token along with
 * the fixed "refresh_token" and "mobile" arguments and handles the reply asynchronously. Both
 * callbacks set the refreshing flag in LocalStorage to false before they tell the listener
 * anything. A successful reply with a body updates the stored login data before success is
 * reported. A network failure, an unsuccessful status or an empty body each report a new, empty
 * BusinessError.
 */
package es.torsator.pidetaxi.screens.splash

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.RefreshTokenResponse
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.storage.LocalStorage

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashRepo : BaseRepo() {

    fun refreshToken(resultListener: ResultListener<RefreshTokenResponse>) {
        UserApiManager.refreshUserToken(
            "YOUR_CLIENT_SECRET",
            LocalStorage.getLoginData()?.refreshToken!!,
            "refresh_token",
            "mobile"
        )
            .enqueue(object : Callback<RefreshTokenResponse> {
                override fun onFailure(call: Call<RefreshTokenResponse>, t: Throwable) {
                    LocalStorage.saveRefreshingToken(false)
                    resultListener.onError(BusinessError())
                }

                override fun onResponse(call: Call<RefreshTokenResponse>,
                                        response: Response<RefreshTokenResponse>) {
                    LocalStorage.saveRefreshingToken(false)
                    if (response.isSuccessful && response.body() != null) {
                        // The stored login object has its access token, refresh token and both
                        // expiry fields replaced, and is then saved back, so the token expiry
                        // checks see the new values.
                        val loginData = LocalStorage.getLoginData()
                        loginData?.accessToken = response.body()
                            ?.access_token!!
                        loginData?.refreshToken = response.body()
                            ?.refresh_token!!
                        loginData?.refreshExpiresIn = response.body()
                            ?.refresh_expires_in!!
                        loginData?.expiresIn = response.body()
                            ?.expires_in!!

                        if (loginData != null) {
                            LocalStorage.saveLoginData(loginData)
                        }
                        // Success is only reported after the new tokens have been saved.
                        response.body()?.let { resultListener.onSuccess(it) }
                    } else {
                        resultListener.onError(BusinessError())
                    }
                }
            })
    }
}
