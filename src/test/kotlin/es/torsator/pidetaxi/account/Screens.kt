package es.torsator.pidetaxi.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import es.torsator.pidetaxi.StandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helper for the account screens: open a screen as the app does, follow where it goes, read its dialog. */
object Screens {
    fun <T : Activity> open(type: Class<T>, bundle: Bundle? = null): T =
        Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type).apply {
            bundle?.let { putExtra("bundle", it) }
        }).setup().get()

    /** Opens the screen that [intent] starts, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Waits for the app to start its next screen of this app and returns the intent. */
    fun next(): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        StandIn.waitFor {
            // The system's permission request is no screen of the app.
            val started = app.nextStartedActivity
            if (started?.component != null) next = started
            next != null
        }
        return next!!
    }

    /** Waits for a dialog with a message and returns that message, closing the dialog. */
    fun dialogText(): String {
        var text: CharSequence? = null
        StandIn.waitFor {
            text = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text
            text != null
        }
        ShadowDialog.getLatestDialog().dismiss()
        return text.toString()
    }
}
