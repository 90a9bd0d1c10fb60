/*
 * Receives a confirmed passenger count, and the stored count whenever the dialog stops.
 */
package es.torsator.pidetaxi.screens.main.numberofpassengerdialog

interface OnAddNumberOfPassengersClickListener {
    fun onAddNumberOfPassengersListener(numberOfPassengers: Int)
    fun onAddNumberOfPassengersCancelledListener(
        numberOfPassengers: Int
    )
}
