/*
 * Shows each CustomParams as a TextView row of item_cost_center, marks the row equal to
 * selectedCostCenter as selected, and passes a tapped row's item to onActionListener.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_rules.cost_center

import android.widget.TextView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.CustomParams

class CostCenterAdapter(
    var costCenters : List<CustomParams>,
    var onActionListener: OnActionListener<CustomParams>,
    var selectedCostCenter: CustomParams?
): BaseAdapter(R.layout.item_cost_center) {

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val costCenter = costCenters[position]
        (viewHolder.itemView as TextView).text = costCenter.description
        // Compared with ==, so a null selectedCostCenter selects no row.
        viewHolder.itemView.isSelected = costCenter == selectedCostCenter
        viewHolder.itemView.setOnClickListener { onActionListener.onAction(costCenter) }
    }

    override fun getItemCount(): Int = costCenters.size
}
