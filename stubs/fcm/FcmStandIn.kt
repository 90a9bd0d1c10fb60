// Stand-in for Firebase Cloud Messaging on the device (test side): it takes the pushes that the backend
// stand-in (stubs/server) queued for a user and hands each, as a RemoteMessage, to the FirebaseMessagingService
// that the app's manifest registers for com.google.firebase.MESSAGING_EVENT, as Firebase would.
package es.torsator.pidetaxi.stubs.fcm

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.torsator.pidetaxi.network.manager.ApiManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.net.URL

object FcmStandIn {
    /**
     * Delivers the user's queued pushes from the backend at [baseUrl] (the app's BASE_URL by default) and
     * returns them, in the order they were queued.
     */
    fun deliver(userId: String, baseUrl: String = ApiManager.BASE_URL): List<Map<String, String>> {
        val pushes: List<Map<String, String>> = Gson().fromJson(URL("${baseUrl}stub/fcm/$userId").readText(),
            object : TypeToken<List<Map<String, String>>>() {}.type)
        if (pushes.isEmpty()) return pushes
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val name = app.packageManager.queryIntentServices(intent, 0).first().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(name) as Class<FirebaseMessagingService>).create().get()
        pushes.forEach { service.onMessageReceived(RemoteMessage.Builder("$userId@fcm.googleapis.com").setData(it).build()) }
        return pushes
    }
}
