/*
 * Shows a user's saved credit cards in a list and keeps track of the card picked for deletion.
 * Binding fills each row with a brand image, a brand label and the last digits. A tap on a row's
 * delete icon records that card and passes it to the action listener. deleteCreditCard depends on
 * that earlier tap, because it removes whichever card was recorded.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.listing.adapters

import android.widget.ImageView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.views.PaymentMethodDeletionDialogListener

class UserCreditCardsAdapter(
    var userCreditCards: MutableList<CreditCardInfo>,
    var onActionListener: OnActionListener<CreditCardInfo>
) : BaseAdapter(R.layout.item_credit_card) {

    /**
     * Holds the card whose delete icon was tapped most recently. Only the click listener in
     * onBindViewHolder sets it, and deleteCreditCard reads it. It stays null until the first tap.
     */
    private var creditCardToBeDeleted: CreditCardInfo? = null

    override fun getItemCount(): Int {
        return userCreditCards.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val creditCardInfo = userCreditCards[position]
        viewHolder.itemView.let { view ->
            val cardBrandResId = PaymentUtils.getCardBrandResId(
                creditCardInfo.data?.cardBrand!!.replace(" ", "")
            )
            val cardBrandBackground = PaymentUtils.getCardBrandBackground(
                creditCardInfo.data?.cardBrand!!.replace(" ", "")
            )
            view.findViewById<ImageView>(R.id.creditCardImageIv).setImageResource(cardBrandResId)
            // The background is applied only when PaymentUtils returns a non-null resource id.
            // Otherwise the view keeps whatever background it already had.
            cardBrandBackground?.let {
                view.findViewById<ImageView>(R.id.creditCardImageIv)
                    .setBackgroundResource(cardBrandBackground)
            }
            // The type label is hidden for the CONSUMER and BUSINESS brands. Its text is still
            // assigned just below, whatever the brand.
            if (creditCardInfo.data?.cardBrand == "CONSUMER") {
                view.findViewById<PideTaxiTextView>(R.id.creditCardTypeTv).gone()
            } else if (creditCardInfo.data?.cardBrand == "BUSINESS") {
                view.findViewById<PideTaxiTextView>(R.id.creditCardTypeTv).gone()
            }
            view.findViewById<PideTaxiTextView>(R.id.creditCardTypeTv)
                .text = creditCardInfo.data?.cardBrand
            // Inserts the last digits into the format_cc string resource.
            view.findViewById<PideTaxiTextView>(R.id.creditCardDigits).text =
                String.format(viewHolder.itemView.context.getString(R.string.format_cc), creditCardInfo.data?.cardNumberLastThreeDigits)
            // The listener captures this row's card, so the card is recorded for deleteCreditCard
            // before the action listener hears of the tap.
            view.findViewById<ImageView>(R.id.deleteIv).setOnClickListener {
                creditCardToBeDeleted = creditCardInfo
                onActionListener.onAction(creditCardInfo)
            }
        }
    }

    /**
     * Mutates the list given to the constructor in place, so the caller's list changes as well.
     */
    fun clear() {
        userCreditCards.clear()
        notifyDataSetChanged()
    }

    fun addCreditCards(creditCards: List<CreditCardInfo>) {
        userCreditCards.addAll(creditCards)
        notifyDataSetChanged()
    }

    /**
     * Removes the first element equal to the recorded card and passes its last digits to the
     * dialog listener, or an empty string when data is null. If nothing has been recorded, only
     * the redraw runs.
     */
    fun deleteCreditCard(confirmationDialogListener: PaymentMethodDeletionDialogListener) {
        creditCardToBeDeleted?.let {
            userCreditCards.remove(it)
            confirmationDialogListener.onClick(it.data?.cardNumberLastThreeDigits ?: "")
        }
        notifyDataSetChanged()
    }
}
