/*
 * Binds a mutable list of trips to in-progress rows. For each row, TripUtils fills in the trip
 * details, an optional payment icon and the cancel button. Tapping a row shows or hides its detail
 * panel. Track and cancel taps go to the listener as action strings. Callers change the list
 * through the add, delete and update methods, which refresh the view. `clearTrips` leaves that
 * refresh to a later `addTrips`.
 */
package es.torsator.pidetaxi.screens.trips.listing.inprogress

import android.view.View

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.screens.trips.utils.TripUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible
import kotlinx.android.synthetic.main.item_trip_in_progress.view.*

class InProgressTripsAdapter(var trips: MutableList<Trip>,
                             var actionListener: OnActionListener<Trip>,) :
        BaseAdapter(R.layout.item_trip_in_progress) {

    override fun getItemCount(): Int {
        return trips.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val trip = trips[position]
        TripUtils.updateTripInfo(viewHolder.itemView, trip, viewHolder.itemView.context)
        // A trip without a payment method gets no payment icon.
        trip.paymentMethod?.let { TripUtils.updatePaymentMethodIcon(viewHolder.itemView.paymentMethodIv, it, trip.paymentId) }

        TripUtils.updateCancelButton(viewHolder.itemView.inProgressLayout.cancelLayout, trip)

        // Listeners are set again on every bind, so each one acts on the trip at this row's
        // current position.
        viewHolder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if (viewHolder.itemView.inProgressLayout.visibility == View.GONE) {
                    viewHolder.itemView.inProgressLayout.visible()
                } else {
                    viewHolder.itemView.inProgressLayout.gone()
                }
            }
        })

        viewHolder.itemView.trackLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The listener tells actions apart by this string, so it must match what the
                // listener checks.
                actionListener.onAction(trip, "actionTrack")
            }
        })


        viewHolder.itemView.cancelLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                actionListener.onAction(trip, "actionCancel")
            }
        })


    }

    fun clearTrips() {
        trips.clear()
    }

    fun addTrips(trips: List<Trip>) {
        this.trips.addAll(trips)
        notifyDataSetChanged()
    }

    // Prepends the trip, so it appears as the first row.
    fun addTripAtFirst(trip: Trip) {
        trips.add(0, trip)
        notifyDataSetChanged()
    }

    // Removes only the first trip whose id matches. If none matches, the list is left as it was
    // but still refreshed.
    fun deleteTrip(tripId: String) {
        for ((i, trip) in trips.withIndex()) {
            if (trip.id == tripId) {
                trips.removeAt(i)
                break
            }
        }
        notifyDataSetChanged()
    }

    // The passed trip supplies only its id. The row is redrawn from the object already in the
    // list, which is not replaced.
    fun updateTrip(trip: Trip) {
        for ((i, currentTrip) in trips.withIndex()) {
            if (currentTrip.id == trip.id) {
                notifyItemChanged(i)
                break
            }
        }
    }

    // Ids are positions, so every row after an insert or delete gets a new id.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // Using the position as the view type gives every row its own type, so holders are not shared
    // between positions.
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
