package es.torsator.pidetaxi.screens.main

import android.app.DatePickerDialog
import android.widget.DatePicker
import java.util.Calendar

/**
 * Takes the day picked in TaxiDatePicker into date and goes on to the time picker; the time is
 * checked against currentDate there.
 */
class DateSetListener(
    private val activity: MainActivity,
    private val currentDate: Calendar,
    private val date: Calendar
) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        date.set(year, month, dayOfMonth)
        activity.openTimePicker(date)
    }
}
