/*
 * Dialog confirmation handler: hides the keyboard first, then finishes the receiver's activity, so
 * no keyboard stays open once it closes.
 */
package es.torsator.pidetaxi.screens.tracking

import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener

internal class ReceiverDialogListener4(private val receiver: TrackingActivity.TrackingReceiver) : ConfirmationDialogListener {
    override fun onClick() {
        receiver.activity.hideKeyboard()
        receiver.activity.finish()
    }
}
