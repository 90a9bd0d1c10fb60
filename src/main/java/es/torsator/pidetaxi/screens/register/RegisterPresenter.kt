/*
 * Runs registration, and the silent login that can follow it, through RegisterRepo. A loader is
 * shown around each request and hidden before the view hears the result.
 */
package es.torsator.pidetaxi.screens.register

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.entities.RegisterRequest
import es.torsator.pidetaxi.entities.RegisterResponse

class RegisterPresenter : BasePresenterImpl<RegisterContract.View, RegisterRepo>(), RegisterContract.Presenter {

    override var repository = RegisterRepo()

    override fun register(registerRequest: RegisterRequest) {
        mView?.showLoading()
        repository.register(registerRequest, object : ResultListener<RegisterResponse> {
            override fun onSuccess(data: RegisterResponse) {
                mView?.hideLoading()
                mView?.onRegisterSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // The error code, when present, is mapped to a message; with a null code showError
                // gets null.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }

    /**
     * Logs in with the credentials just registered; the login data is saved as a normal login
     * saves it.
     */
    override fun silentLogin(loginRequest: LoginRequest) {
        mView?.showLoading()
        repository.login(loginRequest, object : ResultListener<LoginResponse> {
            override fun onSuccess(data: LoginResponse) {
                // The login data is saved before the view is told of success, so it is already
                // stored when onLoginSuccess runs.
                repository.saveLoginData(data)
                mView?.hideLoading()
                mView?.onLoginSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // Unlike register, no error message is shown here; the view is only told that the
                // login failed.
                mView?.onLoginFailure()
            }
        })
    }
}
