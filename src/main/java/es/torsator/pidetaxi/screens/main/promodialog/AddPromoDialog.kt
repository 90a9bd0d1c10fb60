/*
 * Describes a promo and asks the user to type its code. Only an exact match is passed to
 * onAddPromoClick before dismissing; otherwise the field shows an error and the dialog stays open.
 */
package es.torsator.pidetaxi.screens.main.promodialog

import android.content.Context

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseDialog
import es.torsator.pidetaxi.entities.Promo
import kotlinx.android.synthetic.main.dialog_add_promo.*

class AddPromoDialog(
    context: Context,
    private val onAddPromoClickListener: OnAddPromoClickListener,
    private val promo: Promo
) : BaseDialog(context) {

    override fun onCreate() {

        // Only "fixed" and "percentage" set the text; any other discountType leaves tvPromoMsg as
        // the layout defines it. The fixed format receives the code, discountValue.toString() and
        // the euro symbol string, in that order.
        if (promo.discountType == "fixed"){
            tvPromoMsg.text = context.getString(
                R.string.label_subtitle_promo_fixed,
                promo.code,
                promo.discountValue.toString(),
                context.getString(R.string.currency_euro_symbol)
            )
        }else if (promo.discountType == "percentage"){
            // The percentage format gets no currency argument, only the code and the value.
            tvPromoMsg.text = context.getString(
                R.string.label_subtitle_promo_percentage,
                promo.code,
                promo.discountValue.toString()
            )
        }

        tvCancel.setOnClickListener {
            dismiss()
        }

        tvAddPromo.setOnClickListener {
            val promoCode = etPromoCode.text.toString()
            if (promoCode.isNotEmpty()) {
                // The entered code must equal promo.code exactly, including case and spaces.
                // Empty input and a mismatch show the same error.
                if (promoCode == promo.code){
                    onAddPromoClickListener.onAddPromoClick(promoCode)
                    dismiss()
                }else{
                    etPromoCode.error = context.getString(R.string.error_invalid_promo_code)
                }
            } else {
                etPromoCode.error = context.getString(R.string.error_invalid_promo_code)
            }
        }
    }

    override fun getLayout() = R.layout.dialog_add_promo
}
