/*
 * Shows the payment methods the app accepts as rows, each labelled with the text resource that
 * PaymentUtils maps its key to. Tapping a row reports that row's key to the action listener.
 */
package es.torsator.pidetaxi.screens.payments.app_payment_methods.listing.adapter

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils

/**
 * Adapter para mostrar el listado de medios de pagos aceptados por la app.
 */
class AppPaymentMethodsAdapter(
    private val appPaymentMethods: List<String>,
    val onActionListener: OnActionListener<String>
) : BaseAdapter(R.layout.item_app_payment_method) {


    override fun getItemCount() = appPaymentMethods.size

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {

        // The list is fixed when the adapter is built, so positions always match the item count
        // above.
        val appPaymentMethod = appPaymentMethods[position]
        val itemView = viewHolder.itemView
        // Only the label lookup turns a key into a string resource id; the key itself is never
        // displayed.
        itemView.findViewById<PideTaxiTextView>(R.id.appPaymentMethodTv)
            .setText(PaymentUtils.getPaymentTextResId(appPaymentMethod))

        // Each bind sets the listener again, so a recycled row reports the key of its current
        // item.
        itemView.setOnClickListener {
            onActionListener.onAction(appPaymentMethod)
        }
    }
}
