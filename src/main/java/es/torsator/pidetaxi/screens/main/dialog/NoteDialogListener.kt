package es.torsator.pidetaxi.screens.main.dialog

/**
 * Told of the note written in NoteNoAddressDialog.
 */
interface NoteDialogListener {
    fun onNoteAdded(note: String)
}
