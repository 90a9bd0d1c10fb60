/*
 * Confirmation handler that dismisses the soft keyboard and finishes the activity reachable
 * through the given tracking receiver, in that order.
 */
package es.torsator.pidetaxi.screens.tracking

import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener

internal class ReceiverDialogListener6(private val receiver: TrackingActivity.TrackingReceiver) : ConfirmationDialogListener {
    override fun onClick() {
        receiver.activity.hideKeyboard()
        receiver.activity.finish()
    }
}
