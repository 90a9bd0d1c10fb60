/*
 * Binds a list of saved credit cards into rows of the shared payment-method layout, one row per
 * card. Each bind writes the card brand and a formatted number suffix. It shows the selection icon
 * only on the row whose id matches selectedCreditCard, and it hands the row's card to
 * onActionListener when the row is tapped. The list, listener and selection are public vars that
 * are read at bind time, so a change to them shows only in rows bound afterwards.
 */
package es.torsator.pidetaxi.screens.paymentmethods.adapters

import android.widget.ImageView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.utils.extensions.invisible
import es.torsator.pidetaxi.utils.extensions.visible

class CreditCardPaymentMethodsAdapter(
    var userCreditCardList: List<CreditCardInfo>,
    var onActionListener: OnActionListener<CreditCardInfo>,
    var selectedCreditCard: CreditCardInfo?
) : BaseAdapter(R.layout.item_payment_method) {

    override fun getItemCount(): Int {
        // The row count follows the list's current size, so an empty list shows no rows.
        return userCreditCardList.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val creditCardInfo = userCreditCardList[position]
        viewHolder.itemView.apply {
            val paymentMethodNameTv = findViewById<PideTaxiTextView>(R.id.paymentMethodNameTv)
            // A card with null data sets the brand text to null instead of throwing.
            paymentMethodNameTv.text = creditCardInfo.data?.cardBrand
            val paymentMethodDataTv = findViewById<PideTaxiTextView>(R.id.paymentMethodDataTv)
            paymentMethodDataTv.text = String.format(
                context.getString(R.string.format_payment_method_cc),
                 creditCardInfo.data?.cardNumberLastThreeDigits
            )
            // Only the row whose id equals selectedCreditCard's id shows the icon; a null
            // selection marks no row. A reused row view is cleared first.
            findViewById<ImageView>(R.id.selectedPaymentMethodIconIv).invisible()
            selectedCreditCard?.let {
                if (creditCardInfo.id == it.id) {
                    val selectedPaymentMethodIconIv: ImageView =
                        findViewById(R.id.selectedPaymentMethodIconIv)
                    selectedPaymentMethodIconIv.visible()
                }
            }
            setOnClickListener {
                // The whole row is the click target, and the listener gets the card captured for
                // this position during binding.
                onActionListener.onAction(creditCardInfo)
            }
        }
    }

}
