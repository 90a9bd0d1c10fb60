/*
 * Binds the user's PayPal accounts into rows of the shared payment-method layout. Every row shows
 * the same fixed PayPal label as its name, with the payer's email beneath it. The selection icon
 * appears only where the account id matches selectedPayPal, and a tap hands that account to
 * onActionListener. All three constructor values are vars read during binding, so a change shows
 * only in rows bound after it.
 */
package es.torsator.pidetaxi.screens.paymentmethods.adapters

import android.widget.ImageView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.utils.extensions.invisible
import es.torsator.pidetaxi.utils.extensions.visible

class PayPalPaymentMethodsAdapter(
    var userPayPalAccounts: List<PayPalInfo>,
    var onActionListener: OnActionListener<PayPalInfo>,
    var selectedPayPal: PayPalInfo?
) : BaseAdapter(R.layout.item_payment_method) {

    override fun getItemCount(): Int {
        return userPayPalAccounts.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val payPalInfo = userPayPalAccounts[position]
        viewHolder.itemView.apply {
            val paymentMethodNameTv = findViewById<PideTaxiTextView>(R.id.paymentMethodNameTv)
            paymentMethodNameTv.text = context.getString(R.string.payment_method_pay_pal)
            val paymentMethodDataTv = findViewById<PideTaxiTextView>(R.id.paymentMethodDataTv)
            // A null at any step in data, payer or payerInfo sets the email text to null instead
            // of throwing.
            paymentMethodDataTv.text = payPalInfo.data?.payer?.payerInfo?.email
            // Only the account whose id equals selectedPayPal's id shows the icon; a null
            // selection marks no row. A reused row view is cleared first.
            findViewById<ImageView>(R.id.selectedPaymentMethodIconIv).invisible()
            selectedPayPal?.let {
                if (payPalInfo.id == it.id) {
                    val selectedPaymentMethodIconIv: ImageView =
                        findViewById(R.id.selectedPaymentMethodIconIv)
                    selectedPaymentMethodIconIv.visible()
                }
            }
            setOnClickListener {
                // The account passed is the one captured for this position at bind time.
                onActionListener.onAction(payPalInfo)
            }
        }
    }

}
