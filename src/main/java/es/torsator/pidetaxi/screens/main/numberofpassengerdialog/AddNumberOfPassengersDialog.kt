/*
 * Collects a passenger count in a dialog and reports it through
 * OnAddNumberOfPassengersClickListener. A nonzero starting count, 1 by default, prefills the
 * field. Done stores and reports a valid entry, then dismisses. When the dialog stops, the
 * cancelled callback receives the stored count: the new value after Done, or the unchanged
 * starting value after Cancel.
 */
package es.torsator.pidetaxi.screens.main.numberofpassengerdialog

import android.content.Context

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseDialog
import kotlinx.android.synthetic.main.dialog_add_number_of_passengers.*

class AddNumberOfPassengersDialog(
    context: Context,
    private val onAddNumberOfPassengersClickListener: OnAddNumberOfPassengersClickListener,
    private var numberOfPassengers: Int = 1
) : BaseDialog(context) {

    var cancelled = false

    override fun onCreate() {
        if (numberOfPassengers != 0) {
            etNumberOfPassengers.setText(numberOfPassengers.toString())
        }

        tvCancel.setOnClickListener {
            cancelled = true
            dismiss()
        }

        tvDone.setOnClickListener {
            val numPas = etNumberOfPassengers.text.toString().toIntOrNull()
            // toIntOrNull turns empty or non-numeric text into null, so "abc", "0" and "7" all
            // leave the dialog open with the error.
            if (numPas != null && numPas > 0 && numPas <= 6) {
                numberOfPassengers = numPas
                onAddNumberOfPassengersClickListener.onAddNumberOfPassengersListener(numPas)
                dismiss()
            } else {
                etNumberOfPassengers.error = context.getString(R.string.invallid_number_of_passengers)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        onAddNumberOfPassengersClickListener.onAddNumberOfPassengersCancelledListener(numberOfPassengers)
    }

    override fun getLayout() = R.layout.dialog_add_number_of_passengers
}
