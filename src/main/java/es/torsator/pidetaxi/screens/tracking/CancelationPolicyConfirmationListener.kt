/*
 * Confirmation dialog callback that, once the user confirms, has the tracking activity's
 * cancel-trip presenter cancel the trip identified by the stored trip id.
 */
package es.torsator.pidetaxi.screens.tracking

import es.torsator.pidetaxi.entities.CancelationPolicyResponse
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener

internal class CancelationPolicyConfirmationListener(private val tripId: String,
                                                     private val activity: TrackingActivity,
                                                     private val cancelationPolicy: CancelationPolicyResponse)
    : ConfirmationDialogListener {

    override fun onClick() = activity.cancelTripPresenter.cancelTrip(tripId)
}
