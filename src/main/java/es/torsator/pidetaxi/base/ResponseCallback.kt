/*
 * Adapts an Rx Observer into two callbacks: each emitted item goes to onSuccess, and any error
 * becomes a BusinessError for onFailed. For HTTP errors, the body is parsed as a BaseResponse to
 * get the server's code and extra data. Timeouts, refused connections, SSL handshake failures and
 * unknown hosts get local codes instead. Messages are resolved through PideTaxiApp.context, which
 * the application's onCreate must set first.
 */
package es.torsator.pidetaxi.base

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException

import es.torsator.pidetaxi.application.PideTaxiApp
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.ErrorCode

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar

import javax.net.ssl.SSLHandshakeException

abstract class ResponseCallback<T> : Observer<T> {
    abstract fun onSuccess(data: T)
    abstract fun onFailed(businessError: BusinessError)

    /**
     * Left empty, so the Disposable is not kept.
     */
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) {
        onSuccess(t)
    }

    override fun onError(e: Throwable) {
        val businessError = BusinessError()
        var baseResponse: BaseResponse? = null

        if (e is HttpException) {
            val body = e.response()?.errorBody()
            try {
                // A null error body or any parse exception leaves baseResponse null, and the next
                // check treats that as unparseable.
                baseResponse = Gson().fromJson(body?.string(), BaseResponse::class.java)
            } catch (ex: Exception) {
            }
            if (baseResponse == null) {
                // The caller gets a BusinessError with every field null, including the throwable.
                onFailed(businessError)
                return
            }
            // A body without a code becomes 0, which maps to the generic message; for example, a
            // body of {} gives errorCode 0.
            businessError.errorCode = baseResponse.code ?: 0
            businessError.errorMessage = PideTaxiApp.context.getString(BusinessError.getErrorMessage(businessError.errorCode!!))
            businessError.throwable = e
            businessError.extraData = baseResponse.extraData

            // Checks the body's code, not the HTTP status. On 403, the stored token expiry is set
            // five milliseconds in the past and the logout broadcasts go out before onFailed runs.
            if (baseResponse.code == 403) {
                val calendar = Calendar.getInstance()

                LocalStorage.saveTokenExpiration(calendar.timeInMillis - 5)
                offlineLogout()
            }

            onFailed(businessError)
        } else if (e is SocketTimeoutException) {
            businessError.errorCode = ErrorCode.TIMEOUT
            businessError.errorMessage = PideTaxiApp.context.getString(BusinessError.getErrorMessage(businessError.errorCode!!))
            businessError.throwable = e
            onFailed(businessError)
        } else if (e is ConnectException) {
            businessError.errorCode = ErrorCode.CONNECTION_FAILED
            businessError.errorMessage = PideTaxiApp.context.getString(BusinessError.getErrorMessage(businessError.errorCode!!))
            businessError.throwable = e
            onFailed(businessError)
        } else if (e is SSLHandshakeException) {
            businessError.errorCode = ErrorCode.SSL_HANDSHAKE_FAILED
            businessError.errorMessage = PideTaxiApp.context.getString(BusinessError.getErrorMessage(businessError.errorCode!!))
            businessError.throwable = e
            onFailed(businessError)
        } else if (e is UnknownHostException) {
            // Only this branch leaves errorMessage null, so onFailed handlers must supply their
            // own text.
            businessError.errorCode = ErrorCode.UNKNOWN_HOST_EXPECTION
            businessError.errorMessage = null
            businessError.throwable = e
            onFailed(businessError)
        } else {
            // Any other throwable is reported as code 0 with the generic message.
            businessError.errorCode = 0
            businessError.errorMessage = PideTaxiApp.context.getString(BusinessError.getErrorMessage(businessError.errorCode!!))
            businessError.throwable = e
            onFailed(businessError)
        }
    }

    override fun onComplete() {
    }

    private fun offlineLogout() {
        // These are local broadcasts, delivered only to receivers registered with
        // LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(PideTaxiApp.context).sendBroadcast(Intent("es.torsator.pidetaxi.FinishOFFLINE"))
        LocalBroadcastManager.getInstance(PideTaxiApp.context).sendBroadcast(Intent("es.torsator.pidetaxi.stopRadar"))
    }
}
