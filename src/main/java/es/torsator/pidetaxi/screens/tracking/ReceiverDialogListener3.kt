/*
 * When its dialog is confirmed, hides the soft keyboard and then closes the activity referenced by
 * the tracking receiver.
 */
package es.torsator.pidetaxi.screens.tracking

import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener

internal class ReceiverDialogListener3(private val receiver: TrackingActivity.TrackingReceiver) : ConfirmationDialogListener {
    override fun onClick() {
        receiver.activity.hideKeyboard()
        receiver.activity.finish()
    }
}
