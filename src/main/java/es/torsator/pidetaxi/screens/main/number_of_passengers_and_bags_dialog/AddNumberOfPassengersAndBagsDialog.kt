/*
 * Collects passenger and bag counts in a dialog that shows only the input rows whose mandatory
 * flags are set, seeding the fields from the constructor values. Done parses and range-checks each
 * shown field, stores accepted counts, reports them to the listener and closes once every shown
 * count is valid. Whenever the dialog stops, onStop reports the stored counts through the
 * cancelled callbacks.
 */
package es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseDialog

class AddNumberOfPassengersAndBagsDialog(
    context: Context,
    private val onAddNumberOfPassengersAndBagsClickListener: OnAddNumberOfPassengersAndBagsClickListener,
    private val bagsMandatory: Boolean,
    private val passengersMandatory: Boolean,
    private var tripNumberOfBags: Int? = 0,
    private var tripNumberOfPassengers: Int = 1
) : BaseDialog(context) {

    override fun getLayout(): Int = R.layout.dialog_add_number_of_passengers_and_bags

    /**
     * Set to true only by the Cancel button; it is public, so code holding the dialog can read it.
     */
    var cancelled = false

    override fun onCreate() {
        if (!bagsMandatory)
            findViewById<LinearLayout>(R.id.layoutBagsNumber).visibility = View.GONE
        if (!passengersMandatory)
            findViewById<LinearLayout>(R.id.layoutPassengersNumber).visibility = View.GONE
        // A passenger count of 0 leaves the field as it is in the layout instead of filling in 0.
        if (tripNumberOfPassengers != 0)
            findViewById<EditText>(R.id.etNumberOfPassengers).setText("$tripNumberOfPassengers")
        // A null bag count becomes 0, so the field shows 0 and the non-null assertion in onStop
        // holds once onCreate has run.
        if (tripNumberOfBags == null)
            tripNumberOfBags = 0
        findViewById<EditText>(R.id.etNumberOfBags).setText("$tripNumberOfBags")


        findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            cancelled = true
            dismiss()
        }

        findViewById<TextView>(R.id.tvDone).setOnClickListener {

            val numberOfPassengers =
                findViewById<EditText>(R.id.etNumberOfPassengers).text.toString().toIntOrNull()
            val numberOfBags =
                findViewById<EditText>(R.id.etNumberOfBags).text.toString().toIntOrNull()

            // With both fields shown, valid passengers are reported even if the bags then fail.
            // The dialog closes only when both counts are valid.
            if (passengersMandatory && bagsMandatory) {
                val passengersAccepted = handlePassengers(numberOfPassengers, false)
                handleBags(numberOfBags, passengersAccepted)
            } else if (passengersMandatory && !bagsMandatory) {
                // With only passengers mandatory, one valid passenger count is enough to close the
                // dialog.
                handlePassengers(numberOfPassengers, true)
            } else {
                handleBags(numberOfBags, true)
            }
        }

    }

    private fun handleBags(numberOfBags: Int?, dismiss: Boolean) {
        // Accepts 0 to 5 bags. An input of 5 is stored and reported, while 6, -1 or non-numeric
        // text shows the error and keeps the previous count.
        if (numberOfBags == null || numberOfBags < 0 || numberOfBags >= 6)
            findViewById<EditText>(R.id.etNumberOfBags).error =
                context.getString(R.string.invalid_number_of_bags)
        else {
            tripNumberOfBags = numberOfBags
            onAddNumberOfPassengersAndBagsClickListener.onAddNumberOfBagsListener(
                numberOfBags
            )
            if (dismiss)
                dismiss()
        }
    }

    private fun handlePassengers(numberOfPassengers: Int?, dismiss: Boolean): Boolean {
        // Accepts 1 to 5 passengers. Unlike bags, zero is rejected. Returns whether they were accepted.
        if (numberOfPassengers == null || numberOfPassengers <= 0 || numberOfPassengers >= 6)
            findViewById<EditText>(R.id.etNumberOfPassengers).error =
                context.getString(R.string.invallid_number_of_passengers)
        else {
            tripNumberOfPassengers = numberOfPassengers
            onAddNumberOfPassengersAndBagsClickListener.onAddNumberOfPassengersListener(
                numberOfPassengers
            )
            if (dismiss)
                dismiss()
            return true
        }
        return false
    }

    /**
     * Runs on every stop, including after Done or Cancel, so the cancelled callbacks receive the
     * counts last stored, or the initial ones if none were accepted.
     */
    override fun onStop() {
        super.onStop()
        onAddNumberOfPassengersAndBagsClickListener.onAddNumberOfPassengersCancelledListener(
            tripNumberOfPassengers
        )
        onAddNumberOfPassengersAndBagsClickListener.onAddNumberOfBagsCancelledListener(
            tripNumberOfBags!!
        )
    }


}
