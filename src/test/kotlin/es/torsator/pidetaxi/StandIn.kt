package es.torsator.pidetaxi

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.screens.location.MapTrackingLiveData
import es.torsator.pidetaxi.screens.main.radar.RadarLiveData
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.server.StubServer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Test helper: the backend stand-in for one test (the app pointed at it, nothing stored), a signed-in
 * user, and the main looper run while the app's background calls finish.
 */
object StandIn {
    const val EMAIL = "demo@pidetaxi.test"
    const val PASSWORD = "Demo1234"

    fun start() {
        freshProcess()
        val url = StubServer.start()
        System.setProperty("pidetaxi.baseUrl", url)
        System.setProperty("pidetaxi.places", url)
        LocalStorage.clearAllData()
    }

    fun stop() = StubServer.stop()

    /**
     * Each test is a fresh start of the app, but singletons outlive the test's Application: drop
     * LocalBroadcastManager's (it would keep the receivers of earlier tests' screens) and empty the
     * shared tracking and radar data (the stand-in numbers each test's trips anew).
     */
    fun freshProcess() {
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        listOf(MapTrackingLiveData.instance, RadarLiveData.instance).forEach { live ->
            fun field(name: String) = LiveData::class.java.getDeclaredField(name).apply { isAccessible = true }
            field("mData").set(live, field("NOT_SET").get(null))
            field("mVersion").setInt(live, -1)
        }
    }

    /** Stores the login and the user as the login screen and the main screen do. */
    fun signIn(email: String = EMAIL, password: String = PASSWORD) {
        LocalStorage.saveLoginData(UserApiManager.login(LoginRequest(email, password)).blockingFirst().entity!!)
        LocalStorage.saveUser(UserApiManager.getUserInfo().blockingFirst().entity!!.user)
    }

    /** The list's row at [position], laid out as it would be on screen. */
    fun row(list: RecyclerView, position: Int = 0): View {
        val exactly = View.MeasureSpec.EXACTLY
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Picks [at]'s day, then its time, in the date and time pickers that the screen opens, as the user taps them. */
    fun pickDateAndTime(at: Calendar) {
        waitFor { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(at[Calendar.YEAR], at[Calendar.MONTH], at[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { true }
    }

    /**
     * Runs the main looper, its clock moving on as time passes (so delayed tasks fire as on a device),
     * until [condition] holds, failing after [seconds].
     */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met within $seconds s")
    }
}
