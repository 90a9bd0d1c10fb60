/*
 * Confirm-button callback for a receiver dialog that hides the soft keyboard and then finishes the
 * tracking receiver's owning activity.
 */
package es.torsator.pidetaxi.screens.tracking

import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener

internal class ReceiverDialogListener5(private val receiver: TrackingActivity.TrackingReceiver) : ConfirmationDialogListener {
    override fun onClick() {
        receiver.activity.hideKeyboard()
        receiver.activity.finish()
    }
}
