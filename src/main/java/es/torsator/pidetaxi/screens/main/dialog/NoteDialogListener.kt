package es.torsator.pidetaxi.screens.main.dialog

/**
 * Receives the note entered in NoteNoAddressDialog.
 */
interface NoteDialogListener {
    fun onNoteAdded(note: String)
}
