/*
 * Shows a date picker dialog that opens on today's date, uses the app's picker style and the
 * language from LangUtility, and blocks days before today. The host calls setListener before the
 * fragment is shown. onCreateDialog then hands that listener to the dialog, which reports the
 * picked date through it.
 */
package es.torsator.pidetaxi.customcomponents.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.utils.language.LangUtility
import java.util.Calendar
import java.util.Locale

class TaxiDatePicker : DialogFragment() {

    /**
     * Read only when the dialog is built, so setting it later has no effect on an open dialog; if
     * it is null, the picked date is not reported.
     */
    private var listener: DatePickerDialog.OnDateSetListener? = null

    fun setListener(listener: DatePickerDialog.OnDateSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val lang = LangUtility.getLang()
        val locale = Locale(lang)
        // This changes the default locale for the whole process, not just this dialog.
        Locale.setDefault(locale)

        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]

        val picker = DatePickerDialog(context!!, R.style.MyDatePicker , listener, year, month, day)

        // Makes the dialog's internal date picker field accessible
        try {
            val datePickerDialog = picker::class.java
            datePickerDialog.getDeclaredField("mDatePicker").apply { isAccessible = true }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The minimum is one second before now, so today stays selectable and earlier days are
        // blocked.
        picker.datePicker.minDate = (System.currentTimeMillis() - 1000)

        return picker
    }
}
