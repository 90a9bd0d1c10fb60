package es.torsator.pidetaxi

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import es.torsator.pidetaxi.stubs.server.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/**
 * README's start command (not a test: surefire's default patterns skip this name). Starts the backend
 * stand-in, launches the manifest's launcher activity in Robolectric, lets it run as a device would (the
 * main looper's clock moves on in real time, so the splash timer fires) and saves a PNG of each screen it
 * shows under target/screens/ (a permission request is allowed; only intents that open one of the app's
 * activities are followed). -Dstart.seconds=N sets how long the app runs (default 12).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun run() {
        val url = StubServer.start()
        System.setProperty("pidetaxi.baseUrl", url)
        System.setProperty("pidetaxi.places", url)
        val app = RuntimeEnvironment.getApplication()
        val dir = File("target/screens").apply { mkdirs() }
        var screen = 0
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        val end = System.currentTimeMillis() + 1000L * System.getProperty("start.seconds", "12").toInt()
        while (System.currentTimeMillis() < end) {
            if (intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                // answered as a user who allows: the permissions granted, the asking screen given its result
                val asking = activity!!
                val request = shadowOf(asking).lastRequestedPermission
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            } else if (intent?.component?.packageName == app.packageName) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                ShadowLooper.idleMainLooper()
                shot(activity, File(dir, "%02d-%s.png".format(++screen, type.simpleName)))
                println("screen $screen: ${type.simpleName}")
            }
            Thread.sleep(250)
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS)
            intent = shadowOf(app).nextStartedActivity
        }
        StubServer.stop()
    }

    private fun shot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
