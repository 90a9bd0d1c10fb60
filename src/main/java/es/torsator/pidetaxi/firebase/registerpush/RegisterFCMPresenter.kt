/*
 * Registers and deregisters this device for FCM push through RegisterFCMRepo and reports outcomes
 * to the attached view. Registration is a chain of asynchronous steps: registerClientForFCM stores
 * the context and asks Firebase for the instance ID, onComplete builds a request from the token
 * and app version, and the device-name callback fills in the device name and then sends the
 * request. registerClientForFCM must run before onComplete, because onComplete reads the lateinit
 * context. The registered flag is kept by the repository, not here.
 */
package es.torsator.pidetaxi.firebase.registerpush

import android.content.Context

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.jaredrummler.android.device.DeviceName

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.RegisterFCMRequest
import es.torsator.pidetaxi.utils.DeviceUtils

class RegisterFCMPresenter :
    BasePresenterImpl<RegisterFCMContract.View, RegisterFCMRepo>(),
    RegisterFCMContract.Presenter,
    OnCompleteListener<InstanceIdResult> {

    override var repository: RegisterFCMRepo = RegisterFCMRepo()
    /**
     * Set in registerClientForFCM and read later in onComplete and the device-name callback, so it
     * must be assigned before those run.
     */
    private lateinit var applicationContext: Context

    override fun deRegisterClientForFCM() {
        repository.deRegisterClientForFCM(object : ResultListener<BaseResponse> {
            override fun onSuccess(data: BaseResponse) {
                mView?.onDeRegisterSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.onDeRegisterFail()
                // The error message is looked up only when the error carries a code; with a null
                // code, showError receives null.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }

        })
    }

    override fun isRegisteredForFCM(): Boolean {
        return repository.isRegisteredForFCM()
    }

    override fun saveRegisteredForFCM(registered: Boolean) {
        repository.saveRegisteredForFCM(registered)
    }

    override fun registerClientForFCM(applicationContext: Context) {
        this@RegisterFCMPresenter.applicationContext = applicationContext
        val instanceId = FirebaseInstanceId.getInstance()

        instanceId.instanceId
            .addOnCompleteListener(this@RegisterFCMPresenter)
    }

    override fun onComplete(task: Task<InstanceIdResult>) {
        // A failed instance ID lookup ends registration quietly, and the view is not told.
        if (!task.isSuccessful) {
            return
        }
        val deviceToken = DeviceUtils.getDeviceToken(applicationContext, task)
        // With an empty token, no request is built or sent.
        if (!deviceToken.isEmpty()) {
            val version = DeviceUtils.getAppVersion(applicationContext)
            val registerFCMRequest = RegisterFCMRequest()
            registerFCMRequest.applicationName = "PideTaxi"
            registerFCMRequest.applicationVersion = version
            registerFCMRequest.deviceToken = deviceToken
            registerFCMRequest.deviceType = "android"

            // The device name comes back asynchronously, so the request is sent once it has.
            DeviceName.with(applicationContext).request(object : DeviceName.Callback {
                override fun onFinished(info: DeviceName.DeviceInfo?, error: Exception?) {
                    // If the lookup fails or returns no info, the manufacturer falls back to an
                    // empty string and registration still goes ahead.
                    registerFCMRequest.deviceName = info?.manufacturer ?: ""

                    repository.registerClientForFCM(registerFCMRequest, object :
                        ResultListener<BaseResponse> {
                        override fun onSuccess(data: BaseResponse) {
                            mView?.onRegisterFCMSuccess()
                        }

                        // Registration failures are dropped here, so the view hears only about
                        // success.
                        override fun onError(businessError: BusinessError) {

                        }

                    })
                }
            })
        }
    }
}
