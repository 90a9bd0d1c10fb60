/*
 * Checks how ResponseCallback turns failures into a BusinessError, and how four response callbacks
 * answer their listener when a success carries no data. Each test drives a callback directly.
 * failWith builds an anonymous ResponseCallback, feeds a throwable to onError and returns what
 * onFailed captured, while httpError wraps a status and a raw body into a Retrofit HttpException.
 * setUp resets the process state and local storage first, so a token expiry or stored data from
 * one test cannot leak into the next.
 */
package es.torsator.pidetaxi.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.screens.changepassword.ChangePasswordResponseCallback
import es.torsator.pidetaxi.screens.resetpassword.ResetPasswordCallback
import es.torsator.pidetaxi.screens.subscriber.activate.GetUnactivatedSubscribersCallback
import es.torsator.pidetaxi.screens.trips.details.GetTripDetailsCallback
import es.torsator.pidetaxi.network.utils.TokenUtils
import es.torsator.pidetaxi.storage.LocalStorage
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class ResponseCallbackTest {
    /**
     * A getter rather than a stored value, so each test reads the application Robolectric created
     * for that test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before every test. Clearing local storage matters to the 403 test, which reads the
        // token expiry back from it.
        StandIn.freshProcess()
        LocalStorage.clearAllData()
    }

    private fun failWith(e: Throwable): BusinessError {
        // Set only by the anonymous callback's onFailed. onError must reach onFailed
        // synchronously, or the !! below throws and the test fails.
        var error: BusinessError? = null
        object : ResponseCallback<String>() {
            override fun onSuccess(data: String) {}
            override fun onFailed(businessError: BusinessError) {
                error = businessError
            }
        }.onError(e)
        return error!!
    }

    private fun httpError(status: Int, body: String) =
        HttpException(Response.error<Any>(status, body.toResponseBody()))

    @Test
    fun anHttpErrorCarriesTheBackendsCodeMessageAndExtraData() {
        // The code in the body drives the message: 4104 must resolve to the
        // error_account_not_activated string, and extraData must be parsed into its typed field.
        val error = failWith(httpError(400, """{"code":4104,"extraData":{"applicationActivationMethod":"sms"}}"""))

        assertEquals(4104, error.errorCode)
        assertEquals(context.getString(R.string.error_account_not_activated), error.errorMessage)
        assertEquals("sms", error.extraData?.applicationActivationMethod)
    }

    @Test
    fun aBodyThatIsNoBackendAnswerGivesAnEmptyError() {
        // An HTML body cannot be parsed as the backend's JSON, so the error keeps a null code and
        // a null message instead of the failure being thrown on.
        val error = failWith(httpError(502, "<html>bad gateway</html>"))

        assertNull(error.errorCode)
        assertNull(error.errorMessage)
    }

    @Test
    fun a403ExpiresTheTokenAndLogsOutOffline() {
        var loggedOut = false
        // Listens on the local broadcast that an offline logout sends. The flag changes only once
        // the main looper runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                loggedOut = true
            }
        }, IntentFilter("es.torsator.pidetaxi.FinishOFFLINE"))
        // The token is valid for another minute, so isTokenExpired can turn true only because the
        // 403 handling expired it.
        LocalStorage.saveTokenExpiration(System.currentTimeMillis() + 60_000)

        val error = failWith(httpError(403, """{"code":403}"""))
        // Delivers the queued local broadcast. Without this loggedOut would still be false when it
        // is asserted.
        ShadowLooper.idleMainLooper()

        assertEquals(403, error.errorCode)
        assertTrue(TokenUtils.isTokenExpired())
        assertTrue(loggedOut)
    }

    @Test
    fun networkFailuresGetTheirOwnCodes() {
        // Timeouts and refused connections are told apart by code, while any other throwable gets
        // only the generic message.
        assertEquals(999, failWith(SocketTimeoutException()).errorCode)
        assertEquals(888, failWith(ConnectException()).errorCode)
        assertEquals(context.getString(R.string.error_something_went_wrong), failWith(IllegalStateException()).errorMessage)
    }

    @Test
    fun aSuccessWithoutItsDataStillAnswersTheListener() {
        val heard = mutableListOf<String>()
        // Generic, so one helper serves callbacks with different result types. Each listener
        // records only which branch it reached.
        fun <T> listener() = object : ResultListener<T> {
            override fun onSuccess(data: T) { heard += "success" }
            override fun onError(businessError: BusinessError) { heard += "error" }
        }

        ChangePasswordResponseCallback(listener()).onNext(ResponseEntity())
        ResetPasswordCallback(listener()).onNext(ResponseEntity())
        GetUnactivatedSubscribersCallback(listener()).onNext(ResponseEntity())
        GetTripDetailsCallback(listener()).onNext(ResponseEntity())

        // The order follows the calls. The first two callbacks treat an empty ResponseEntity as a
        // success, and the last two report it as an error.
        assertEquals(listOf("success", "success", "error", "error"), heard)
    }
}
