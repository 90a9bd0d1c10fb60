/*
 * Drives the login screen by forwarding login and app-settings requests to LoginRepo and turning
 * each result into calls on the attached view. Every request shows a loading indicator first and
 * hides it on both success and failure before any other view callback runs. On a successful login,
 * the response is persisted through the repository before the view is told. Failures are routed by
 * BusinessError.errorCode to account-activation, outdated-version or generic error handling. mView
 * is nullable, so every view callback is skipped once no view is attached.
 */
package es.torsator.pidetaxi.screens.login

import android.util.Log

import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.utils.ErrorCode

class LoginPresenter:
    BasePresenterImpl<LoginContract.View, LoginRepo>(),
    LoginContract.Presenter {

    private var TAG = "LoginPresenter"

    override var repository: LoginRepo = LoginRepo()

    /**
     * The email from the same request is reused when reporting an inactive account, so the view
     * does not need to keep it.
     */
    override fun login(loginRequest: LoginRequest) {
        mView?.showLoading()
        repository.login(loginRequest, object : ResultListener<LoginResponse>{
            override fun onSuccess(data: LoginResponse) {
                // Saving comes before onLoginSuccess, so the view can already read the stored
                // session and language when it reacts.
                repository.saveLoginData(data)
                mView?.hideLoading()
                mView?.onLoginSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.onLoginFailure()

                Log.d(TAG, ">> businessError - $businessError")

                // No error code: show the default error message
                if(businessError.errorCode == null) {
                    mView?.showError(BusinessError.getErrorMessage(ErrorCode.CONNECTION_FAILED))
                }

                // Inactive accounts and outdated versions get their own view callbacks; any other
                // non-null code is turned into a message by BusinessError.getErrorMessage and
                // shown as a generic error.
                when(businessError.errorCode){
                    // Account not activated yet
                    ErrorCode.USER_ACCOUNT_NOT_ACTIVATED -> {
                        val httpException = businessError.throwable as HttpException?
                        val errorBody = httpException?.response()?.errorBody()
                        Log.d(TAG,"> ErrorBody - $errorBody")
                        errorBody?.string()?.let { Log.d("ERRORERROR", it) }
                        val baseResponse = Gson().fromJson(errorBody?.string(), BaseResponse::class.java)
                        // The activation method comes from the error's extraData, not from the
                        // parsed response body, and it reaches the view as null when extraData is
                        // missing.
                        mView?.onAccountNotActivated(
                            email = loginRequest.email,
                            applicationActivationMethod = businessError.extraData?.applicationActivationMethod)
                    }
                    // Outdated app version
                    ErrorCode.INVALID_INSTALLED_VERSION -> {
                        mView?.onVersionError(businessError.errorMessage)
                    }
                    else -> mView?.showError(businessError.errorCode?.let {
                        BusinessError.getErrorMessage(
                            it
                        )
                    })
                }
            }
        })
    }

    /**
     * Follows the same show and hide loading pattern as login, but nothing is persisted and
     * failures have no account-activation branch.
     */
    override fun getAppSettings() {
        mView?.showLoading()
        repository.getAppSettings(object : ResultListener<AppSettingsResponse>{
            override fun onSuccess(data: AppSettingsResponse) {
                mView?.hideLoading()
                mView?.onGettingAppSettingsSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()

                when(businessError.errorCode){
                    // Outdated app version
                    ErrorCode.INVALID_INSTALLED_VERSION -> {
                        mView?.onVersionError(businessError.errorMessage)
                    }
                    else -> mView?.showError(businessError.errorCode?.let {
                        BusinessError.getErrorMessage(
                            it
                        )
                    })
                }
            }
        })
    }
}
