/*
 * Confirmation dialog callback that hides the soft keyboard, then finishes the activity held by
 * the given tracking receiver.
 */
package es.torsator.pidetaxi.screens.tracking

import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener

internal class ReceiverDialogListener2(private val receiver: TrackingActivity.TrackingReceiver) : ConfirmationDialogListener {
    override fun onClick() {
        receiver.activity.hideKeyboard()
        receiver.activity.finish()
    }
}
