/*
 * Callback for a trip that reaches either its finalized or its canceled end.
 */
package es.torsator.pidetaxi.screens.trips.listener

interface TripStatusCallBack {

    fun onFinalized()

    fun onCanceled()
}
