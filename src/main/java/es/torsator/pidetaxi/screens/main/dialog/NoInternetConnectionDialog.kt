/*
 * Shows the dialog_no_internet_connection layout with two choices: discard just closes the dialog,
 * while connect first opens the system screen for wireless settings and then closes.
 */
package es.torsator.pidetaxi.screens.main.dialog

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseDialog

class NoInternetConnectionDialog(context: Context) : BaseDialog(context) {
    override fun getLayout(): Int = R.layout.dialog_no_internet_connection

    override fun onCreate() {
        findViewById<TextView>(R.id.tvDiscard).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.tvConnect).setOnClickListener {
            // The settings screen is started through the dialog's own context before the dialog is
            // dismissed.
            context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            dismiss()
        }
    }

}
