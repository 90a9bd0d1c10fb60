/*
 * Binds each unpaid trip into an item_trip_unpaid row, with TripUtils filling in the trip details.
 * Tapping a row shows or hides its action panel. Tapping the pay area hands the row's trip to the
 * listener with the "actionPay" action string.
 */
package es.torsator.pidetaxi.screens.payments.unpaid_trips_listing

import android.view.View
import android.widget.LinearLayout
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.TrackingInfo
import es.torsator.pidetaxi.screens.trips.utils.TripUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible

class UnpaidTripsAdapter(
    var trackingInfoList: List<TrackingInfo>,
    var actionListener: OnActionListener<TrackingInfo>): BaseAdapter(R.layout.item_trip_unpaid) {

    override fun getItemCount(): Int {
        return trackingInfoList.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val trackingInfo = trackingInfoList[position]
        TripUtils.updateTrackingInfo(viewHolder.itemView, trackingInfo, viewHolder.itemView.context)

        viewHolder.itemView.setOnClickListener {
            // The panel visibility is read from the view itself, so the open or closed state lives
            // only in the row's views.
            if (viewHolder.itemView.findViewById<LinearLayout>(R.id.actionLayout).visibility == View.GONE ) {
                viewHolder.itemView.findViewById<LinearLayout>(R.id.actionLayout).visible()
            } else {
                viewHolder.itemView.findViewById<LinearLayout>(R.id.actionLayout).gone()
            }
        }

        viewHolder.itemView.findViewById<LinearLayout>(R.id.payLayout).setOnClickListener {
            actionListener.onAction(trackingInfo, "actionPay")
        }
    }

    /**
     * Ids are plain positions, so an id follows the slot rather than the trip.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so RecyclerView never reuses one row's holder for
     * another position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
