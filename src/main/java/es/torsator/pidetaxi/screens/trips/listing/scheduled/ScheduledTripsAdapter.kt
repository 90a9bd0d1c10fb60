/*
 * Shows a mutable list of scheduled trips as RecyclerView rows built from the item_trip_scheduled
 * layout, filling each row from its Trip and handing edit and cancel taps to the listener. The
 * three list methods change `trips` in place. clearTrips sends no change notice, so the screen
 * updates only once addTrips or deleteTrip calls notifyDataSetChanged.
 */
package es.torsator.pidetaxi.screens.trips.listing.scheduled

import android.view.View

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.screens.trips.utils.TripUtils
import es.torsator.pidetaxi.utils.VehiclePreferencesUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible
import kotlinx.android.synthetic.main.item_trip_scheduled.view.*

class ScheduledTripsAdapter(var trips: MutableList<Trip>,
                            var actionListener: OnActionListener<Trip>) : BaseAdapter(R.layout.item_trip_scheduled) {
    override fun getItemCount(): Int {
        return trips.size
    }

    // The id is the row position, so after a delete every later trip gets a new id.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val trip: Trip = trips[position]

        TripUtils.updateTripInfo(viewHolder.itemView, trip, viewHolder.itemView.context)
        // Each branch sets the options section, so a recycled holder never keeps a previous trip's
        // preferences.
        if (trip.vehiclePreferences != null) {
            viewHolder.itemView.included_layout_options.visible()
            viewHolder.itemView.optionsListTv.text =
                VehiclePreferencesUtils.getVehiclePreferencesCommaSeperated(trip.vehiclePreferences!!)
        } else {
            viewHolder.itemView.included_layout_options.gone()
        }

        // A trip without a payment method gets no payment icon.
        trip.paymentMethod?.let { TripUtils.updatePaymentMethodIcon(viewHolder.itemView.paymentMethodIv, it, trip.paymentId) }

        // Tapping the item expands or collapses its scheduled details
        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only this row's view state changes. The listener is not called, and a recycled
                // holder keeps whatever expanded state it had.
                if (viewHolder.itemView.scheduledLayout.visibility == View.GONE) {
                    viewHolder.itemView.scheduledLayout.visible()
                } else {
                    viewHolder.itemView.scheduledLayout.gone()
                }
            }
        })

        viewHolder.itemView.editLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Listeners tell edit from cancel by these exact strings.
                actionListener.onAction(trip, "actionEdit")
            }
        })
        viewHolder.itemView.cancelLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                actionListener.onAction(trip, "actionCancel")
            }
        })

        // A null isAgreedPrice counts as not agreed, so the trip stays editable. A fixed-price
        // trip gets a disabled edit control and its text icons are removed.
        if (trip.isAgreedPrice != null && trip.isAgreedPrice!!) {
            viewHolder.itemView.editLayout.isEnabled = false
            viewHolder.itemView.editTv.text = (viewHolder.itemView.context.getString(R.string.label_fixed_price_trip))
            viewHolder.itemView.editTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            // A holder that showed a fixed-price trip before is made editable again.
            viewHolder.itemView.editLayout.isEnabled = true
            viewHolder.itemView.editTv.setText(R.string.edit)
        }
    }

    fun clearTrips() {
        trips.clear()
    }

    fun addTrips(trips: List<Trip>) {
        this.trips.addAll(trips)
        notifyDataSetChanged()
    }

    fun deleteTrip(tripId: String) {
        // Scans in order and removes only the first trip with a matching id. On an empty list the
        // range 0..-1 is empty, and with no match the list stays the same but is still refreshed.
        for (i in 0..trips.size -1) {
            if  (trips[i].id == tripId) {
                trips.removeAt(i)
                break
            }
        }
        notifyDataSetChanged()
    }

    // Every position has its own view type, so a holder is reused only for the same position.
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
