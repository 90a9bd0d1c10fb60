package es.torsator.pidetaxi.payments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import es.torsator.pidetaxi.StandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers for the payment screens: dialogs, list rows and the screens that one screen starts. */
object Ui {
    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun message(): String? = dialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Waits for a showing dialog with [text] and presses its [button]. */
    fun answer(text: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
        StandIn.waitFor { message() == text }
        dialog()!!.getButton(button).performClick()
        StandIn.waitFor { true }
    }

    /** The view of row [i] as the list's adapter binds it. */
    fun RecyclerView.row(i: Int): View {
        @Suppress("UNCHECKED_CAST")
        val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return a.createViewHolder(this, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView
    }

    /** The screen that was started last (waiting for it), launched as the system would. */
    fun <T : Activity> next(type: Class<T>): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        StandIn.waitFor { app.nextStartedActivity?.takeIf { it.component?.className == type.name }?.also { intent = it } != null }
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
