/*
 * Registration goes through BaseRepo.loadNetwork with RegisterResponseCallback. Login and saving
 * its data are passed unchanged to a private LoginRepo, so registration shares the login screen's
 * code path.
 */
package es.torsator.pidetaxi.screens.register

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.entities.RegisterRequest
import es.torsator.pidetaxi.entities.RegisterResponse
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.screens.login.LoginRepo

/**
 * Registration, plus the login screen's login for the silent login that follows it.
 */
class RegisterRepo : BaseRepo() {

    /**
     * Created with this repo and used for nothing but the two delegating methods below.
     */
    private val loginRepo = LoginRepo()

    fun register(registerRequest: RegisterRequest, resultListener: ResultListener<RegisterResponse>) {
        loadNetwork(UserApiManager.register(registerRequest), RegisterResponseCallback(resultListener))
    }

    fun login(loginRequest: LoginRequest, resultListener: ResultListener<LoginResponse>) =
        loginRepo.login(loginRequest, resultListener)

    fun saveLoginData(loginResponse: LoginResponse) = loginRepo.saveLoginData(loginResponse)
}
