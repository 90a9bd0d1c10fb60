package es.torsator.pidetaxi.utils.views

/**
 * Interface used to handle Dialog buttons actions
 */
interface ConfirmationDialogListener {
    /**
     * Runs when the dialog button it is attached to is tapped.
     */
    fun onClick()
}
