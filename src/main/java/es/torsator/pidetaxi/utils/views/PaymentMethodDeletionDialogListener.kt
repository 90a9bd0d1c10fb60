package es.torsator.pidetaxi.utils.views

/**
 * Interface used to provide Information from the Dialog related to the deletion of a Payment Method
 */
interface PaymentMethodDeletionDialogListener {
    /**
     * extraInfo carries what the deletion dialog passes back with the click.
     */
    fun onClick(extraInfo: String)
}
