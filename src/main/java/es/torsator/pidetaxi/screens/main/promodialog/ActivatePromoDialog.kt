/*
 * Shows a given message with two buttons. Cancel only dismisses; the activate button calls
 * onActivatePromoClick first and then dismisses, so the listener runs while the dialog is still
 * showing.
 */
package es.torsator.pidetaxi.screens.main.promodialog

import android.content.Context

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseDialog
import kotlinx.android.synthetic.main.dialog_activate_promo.*

class ActivatePromoDialog(
    context: Context,
    private val onActivatePromoClickListener: OnActivatePromoClickListener,
    private val message: String
) : BaseDialog(context) {

    override fun onCreate() {
        tvMessage.text = message

        tvCancel.setOnClickListener {
            dismiss()
        }
        tvActivatePromo.setOnClickListener {
            onActivatePromoClickListener.onActivatePromoClick()
            dismiss()
        }
    }

    override fun getLayout(): Int = R.layout.dialog_activate_promo
}
