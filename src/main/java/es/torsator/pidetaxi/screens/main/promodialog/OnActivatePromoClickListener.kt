package es.torsator.pidetaxi.screens.main.promodialog

/**
 * Called when the promo offered by ActivatePromoDialog is accepted.
 */
interface OnActivatePromoClickListener {
    fun onActivatePromoClick()
}
