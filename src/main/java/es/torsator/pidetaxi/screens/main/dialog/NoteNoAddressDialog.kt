/*
 * Asks for a free-text note in the dialog_not_complete_address_note layout and hands it to the
 * NoteDialogListener given at construction when the user taps done.
 */
package es.torsator.pidetaxi.screens.main.dialog

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseDialog

class NoteNoAddressDialog(context: Context, private var noteDialogListener: NoteDialogListener) : BaseDialog(context) {

    override fun getLayout(): Int = R.layout.dialog_not_complete_address_note

    override fun onCreate() {

        findViewById<TextView>(R.id.tvDone).setOnClickListener {
            // The text is trimmed first, so a note of only spaces reaches the listener as an empty
            // string.
            noteDialogListener.onNoteAdded(findViewById<EditText>(R.id.etNote).text.toString().trim())
            dismiss()
        }

        // Discarding closes the dialog without calling the listener.
        findViewById<TextView>(R.id.tvDiscard).setOnClickListener {
            dismiss()

        }

    }

}
