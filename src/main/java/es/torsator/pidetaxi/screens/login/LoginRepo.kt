/*
 * Wraps the login screen's network calls and adapts their ResponseEntity results to the
 * presenter's ResultListener, and it also stores login data locally. Each call passes an API call
 * to BaseRepo.loadNetwork together with a ResponseCallback, and failures are forwarded unchanged
 * as BusinessError.
 */
package es.torsator.pidetaxi.screens.login

import android.util.Log

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.manager.AppSettingsApiManager
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.storage.LocalStorage

class LoginRepo : BaseRepo() {
    fun login(loginRequest: LoginRequest, resultListener: ResultListener<LoginResponse>){
        loadNetwork(UserApiManager.login(loginRequest), object : ResponseCallback<ResponseEntity<LoginResponse>>(){
            override fun onSuccess(data: ResponseEntity<LoginResponse>) {
                // The entity is unwrapped with !!, so a successful response with a null entity
                // throws a NullPointerException instead of reaching the listener.
                resultListener.onSuccess(data.entity!!)
            }

            override fun onFailed(businessError: BusinessError) {
                resultListener.onError(businessError)
            }
        })
    }

    /**
     * Stores the whole response and, in a separate entry, its lang value as the user's language.
     */
    fun saveLoginData(loginResponse: LoginResponse){
        LocalStorage.saveLoginData(loginResponse)
        LocalStorage.saveUserLang(loginResponse.lang)
    }

    fun getAppSettings(resultListener: ResultListener<AppSettingsResponse>){
        loadNetwork(AppSettingsApiManager.getAppSettings(), object : ResponseCallback<ResponseEntity<AppSettingsResponse>>(){
            override fun onSuccess(data: ResponseEntity<AppSettingsResponse>) {
                Log.d("LoginRepo","> AppSettingsResponse -> $data")

                // A null entity is dropped without a callback: the listener receives neither
                // onSuccess nor onError.
                data.entity?.let {
                    resultListener.onSuccess(it)
                }

            }

            override fun onFailed(businessError: BusinessError) {
                resultListener.onError(businessError)
            }
        })
    }
}
