/*
 * Lists subscriber accounts with their email, name and an id line, and handles two gestures. A tap
 * on the row sends the account to actionListener with the "actionShow" tag. A tap on the delete
 * icon stores the account and notifies the optional onDeleteListener. deleteSubscriberAccount then
 * removes the stored account and reports its user name.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.listing.adapters

import android.widget.ImageView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.utils.views.PaymentMethodDeletionDialogListener

class UserSubscriberAccountsAdapter(
    var subscriberAccounts: MutableList<SubscriberDataAccount>,
    var actionListener: OnActionListener<SubscriberDataAccount>,
    var onDeleteListener: OnActionListener<SubscriberDataAccount>?
) : BaseAdapter(R.layout.item_user_subscriber_account) {

    /**
     * Set by the delete icon's listener and read by deleteSubscriberAccount. It stays null until
     * the first delete tap.
     */
    private var subscriberToBeDeleted: SubscriberDataAccount? = null

    override fun getItemCount(): Int {
        return subscriberAccounts.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val subscriberAccount = subscriberAccounts[position]
        viewHolder.itemView.let { itemView ->

            itemView.findViewById<PideTaxiTextView>(R.id.tvSubscriberEmail).text = subscriberAccount.email

            itemView.findViewById<PideTaxiTextView>(R.id.tvSubscriberName).text =
                subscriberAccount.subscriberName

            // The id line is written only when both subscriberId and subscriberUserId are
            // non-null. Otherwise the view keeps its previous text.
            subscriberAccount.subscriberId?.also {
                subscriberAccount.subscriberUserId?.also {
                    itemView.findViewById<PideTaxiTextView>(R.id.tvSubscriberData).text =
                        String.format(itemView.context.getString(R.string.format_subscriber_id_user_id), subscriberAccount.subscriberId, subscriberAccount.subscriberUserId)
                }
            }

            itemView.setOnClickListener {
                actionListener.onAction(subscriberAccount, "actionShow")
            }

            // If onDeleteListener is null, the tap still records the account but notifies nobody.
            itemView.findViewById<ImageView>(R.id.deleteSubIv).setOnClickListener {
                subscriberToBeDeleted = subscriberAccount
                onDeleteListener?.onAction(subscriberAccount)
            }

        }
    }

    /**
     * Clears and refills the constructor's list in place. The argument must not be that same list,
     * because clearing it first would leave nothing to add.
     */
    fun updateList(userSubscriberAccounts: List<SubscriberDataAccount>) {
        subscriberAccounts.clear()
        subscriberAccounts.addAll(userSubscriberAccounts)
        notifyDataSetChanged()
    }

    /**
     * Reports the removed account's subscriberUserName, or an empty string when it is null.
     */
    fun deleteSubscriberAccount(listener: PaymentMethodDeletionDialogListener) {
        subscriberToBeDeleted?.let {
            subscriberAccounts.remove(it)
            listener.onClick(it.subscriberUserName ?: "")
        }
        notifyDataSetChanged()
    }

}
