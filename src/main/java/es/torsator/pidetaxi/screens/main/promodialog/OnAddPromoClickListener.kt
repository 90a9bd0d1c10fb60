package es.torsator.pidetaxi.screens.main.promodialog

/**
 * Receives the promo code entered in AddPromoDialog.
 */
interface OnAddPromoClickListener {
    fun onAddPromoClick(promoCode: String)
}
