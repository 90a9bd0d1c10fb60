/*
 * Lists a user's linked PayPal accounts by payer email and lets one be picked for deletion. A tap
 * on a row's delete icon stores that account and forwards it to the action listener. A later
 * deletePayPalAccount call removes the stored account and reports its email.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.listing.adapters

import android.widget.ImageView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.utils.views.PaymentMethodDeletionDialogListener

class UserPayPalAccountsAdapter(
    var payPalInfoList: MutableList<PayPalInfo>,
    var onActionListener: OnActionListener<PayPalInfo>
) : BaseAdapter(R.layout.item_paypal) {

    /**
     * Holds the account whose delete icon was tapped last. It is null until the first tap.
     */
    private var payPalToBeDeleted: PayPalInfo? = null

    override fun getItemCount(): Int {
        return payPalInfoList.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val payPalInfo = payPalInfoList[position]
        // The email is reached through a chain of nullable fields, so any missing link sets the
        // text to null.
        viewHolder.itemView.findViewById<PideTaxiTextView>(R.id.payPalEmailTv).text =
            payPalInfo.data?.payer?.payerInfo?.email
        viewHolder.itemView.findViewById<ImageView>(R.id.deleteIv).setOnClickListener {
            payPalToBeDeleted = payPalInfo
            onActionListener.onAction(payPalInfo)
        }
    }

    fun clear() {
        payPalInfoList.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends to the constructor's list in place, so the caller's list grows as well.
     */
    fun addPayPalAccounts(payPalAccounts: List<PayPalInfo>) {
        payPalInfoList.addAll(payPalAccounts)
        notifyDataSetChanged()
    }

    /**
     * Passes an empty string when the email chain is null. If no account has been stored, only
     * notifyDataSetChanged runs.
     */
    fun deletePayPalAccount(listener: PaymentMethodDeletionDialogListener) {
        payPalToBeDeleted?.let {
            payPalInfoList.remove(it)
            listener.onClick(it.data?.payer?.payerInfo?.email ?: "")
        }
        notifyDataSetChanged()
    }
}
