package es.torsator.pidetaxi.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View

object CallUtils {

    /**
     * The call button shows only when there is a number to call.
     */
    fun changeVisibilityOfCallImageViewBasedOnPhone(view: View, phone: String?) {
        view.visibility = if (phone.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Opens the dialer with the number, so the user confirms the call.
     */
    fun initateCallingSequence(phone: String?, activity: Activity) {
        if (phone.isNullOrBlank()) return
        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }
}
