/*
 * Shows the dialog_no_gps layout and closes it when either its discard or its connect text is
 * tapped, taking no other action.
 */
package es.torsator.pidetaxi.screens.main.dialog

import android.content.Context
import android.widget.TextView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseDialog

class GPSNotEnabledDialog(context: Context) : BaseDialog(context) {
    override fun getLayout(): Int = R.layout.dialog_no_gps

    override fun onCreate() {
        findViewById<TextView>(R.id.tvDiscard).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.tvConnect).setOnClickListener {

            dismiss()
        }
    }

}
