/*
 * Binds a mutable list of trips to history rows. Each row shows its trip info and a payment icon,
 * expands or collapses an extra history section when tapped, and passes its trip to the listener
 * when the details area is tapped. The owning screen edits the list in place through the add and
 * clear methods.
 */
package es.torsator.pidetaxi.screens.trips.listing.history

import android.view.View
import android.widget.LinearLayout

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.screens.trips.utils.TripUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible

class HistoryTripsAdapter(
    var trips: MutableList<Trip>,
    var actionListener: OnActionListener<Trip>
) : BaseAdapter(R.layout.item_trip_history) {

    override fun getItemCount(): Int {
        return trips.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val trip = trips[position]
        viewHolder.itemView.apply {
            TripUtils.updateTripInfo(this, trip, context)
            // A trip without a payment method gets no payment icon.
            trip.paymentMethod?.let { TripUtils.updatePaymentMethodIcon(findViewById(R.id.paymentMethodIv), it, trip.paymentId) }

            // The expanded state lives only in the row view's visibility; it is not stored per
            // trip.
            setOnClickListener {
                viewHolder.itemView.findViewById<LinearLayout>(R.id.historyLayout)
                    .let { historyLayout ->
                        if (historyLayout.visibility == View.GONE) {
                            historyLayout.visible()
                        } else {
                            historyLayout.gone()
                        }
                    }
            }

            findViewById<LinearLayout>(R.id.tripDetailsLayout).setOnClickListener {
                actionListener.onAction(trip)
            }

        }
    }

    /**
     * This does not notify the adapter. The fragment always calls addTrips next, and its
     * notifyDataSetChanged refreshes the list.
     */
    fun clearTrips() {
        trips.clear()
    }

    fun addTripAtFirst(trip: Trip) {
        trips.add(0, trip)
        notifyDataSetChanged()
    }

    fun addTrips(trips: List<Trip>) {
        this.trips.addAll(trips)
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position reports its own view type, so a holder is reused only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
