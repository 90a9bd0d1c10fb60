/*
 * RecyclerView adapter that shows each subscriber account's company name and reports a tapped
 * row's account to the supplied OnActionListener.
 */
package es.torsator.pidetaxi.screens.subscriber.accounts

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import kotlinx.android.synthetic.main.item_subscriber_account.view.*

class SubscriberAccountsAdapter(
    var subscriberAccounts: MutableList<SubscriberDataAccount>,
    val onActionListener: OnActionListener<SubscriberDataAccount>
) : BaseAdapter(R.layout.item_subscriber_account) {

    override fun getItemCount() = subscriberAccounts.size

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val subscriberAccount = subscriberAccounts[position]
        viewHolder.itemView.tvSubscriberName.text = subscriberAccount.companyName
        // Each bind replaces the click listener, so a recycled holder reports the account it now
        // shows.
        viewHolder.itemView.setOnClickListener{
            this.onActionListener.onAction(subscriberAccount)
        }
    }

    // Replaces the contents of the existing list object in place rather than swapping the
    // reference, then redraws every row.
    fun updateList(userSubscriberAccounts: List<SubscriberDataAccount>){
        subscriberAccounts.clear()
        subscriberAccounts.addAll(userSubscriberAccounts)
        notifyDataSetChanged()
    }
}
