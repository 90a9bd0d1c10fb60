/*
 * Binds the user's subscriber accounts into rows of the shared payment-method layout. Each row
 * shows a type label, the account email, the subscriber name and a formatted pair of subscriber
 * and user ids. Unlike the card and PayPal adapters, this one writes and shows the type and email
 * views on every bind. Selection compares both ids rather than a single entity id, and a tap
 * passes the row's account to onActionListener. The list, listener and selection are vars read
 * only when a row is bound.
 */
package es.torsator.pidetaxi.screens.paymentmethods.adapters

import android.widget.ImageView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.utils.extensions.invisible
import es.torsator.pidetaxi.utils.extensions.visible

class SubscriberAccountsPaymentMethodsAdapter(
    var userSubscriberAccounts: List<SubscriberDataAccount>,
    var onActionListener: OnActionListener<SubscriberDataAccount>,
    var selectedSubscriberAccount: SubscriberDataAccount?
) : BaseAdapter(R.layout.item_payment_method) {

    override fun getItemCount(): Int {
        return userSubscriberAccounts.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val subscriberAccount = userSubscriberAccounts[position]
        viewHolder.itemView.apply {
            val paymentMethodTypeTv = findViewById<PideTaxiTextView>(R.id.paymentMethodTypeTv)
            paymentMethodTypeTv.text = context.getString(R.string.payment_method_subscriber)
            // The type label is the same fixed string on every row and is made visible each time
            // the row is bound.
            paymentMethodTypeTv.visible()
            val paymentMethodEmailTv: PideTaxiTextView = findViewById(R.id.paymentMethodEmailTv)
            paymentMethodEmailTv.visible()
            paymentMethodEmailTv.text = subscriberAccount.email
            val paymentMethodNameTv = findViewById<PideTaxiTextView>(R.id.paymentMethodNameTv)
            paymentMethodNameTv.text = subscriberAccount.subscriberName
            val paymentMethodDataTv = findViewById<PideTaxiTextView>(R.id.paymentMethodDataTv)
            // The format string receives subscriberId first and subscriberUserId second, so its
            // placeholders must follow that order.
            paymentMethodDataTv.text = String.format(
                context.getString(R.string.format_subscriber_id_user_id),
                subscriberAccount.subscriberId,
                subscriberAccount.subscriberUserId
            )
            // Both ids must match, so rows that share a subscriberId but differ in
            // subscriberUserId are told apart. A reused row view is cleared first.
            findViewById<ImageView>(R.id.selectedPaymentMethodIconIv).invisible()
            selectedSubscriberAccount?.let { item ->
                if (subscriberAccount.subscriberId == item.subscriberId &&
                    subscriberAccount.subscriberUserId == item.subscriberUserId) {
                    val selectedPaymentMethodIconIv: ImageView =
                        findViewById(R.id.selectedPaymentMethodIconIv)
                    selectedPaymentMethodIconIv.visible()
                }
            }
            setOnClickListener {
                // The listener receives the whole account object, not just its ids.
                onActionListener.onAction(subscriberAccount)
            }
        }
    }

}
