/*
 * Supplies the three trip-listing tabs to a view pager. Each position is matched against
 * TripsActivity's tab constants to pick one fragment and a localized title, and any unmatched
 * position falls back to history. Each fragment is built lazily on first request and then reused.
 */
package es.torsator.pidetaxi.screens.trips.listing.host

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.screens.trips.listing.history.HistoryTripsFragment
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsFragment
import es.torsator.pidetaxi.screens.trips.listing.scheduled.ScheduledTripsFragment

/**
 * The `!!` throws at construction if no FragmentManager is passed.
 */
class TripsPagerAdapter(fm: FragmentManager?,
                        var context: Context) : FragmentStatePagerAdapter(fm!!) {

    /**
     * `by lazy` creates each fragment once per adapter, so every `getItem` call for a tab returns
     * the same instance.
     */
    val inProgressTripsFragment by lazy { InProgressTripsFragment() }
    val scheduledTripsFragment by lazy { ScheduledTripsFragment() }
    val historyTripsFragment by lazy { HistoryTripsFragment() }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            TripsActivity.IN_PROGRESS_FRAGMENT -> inProgressTripsFragment
            TripsActivity.SCHEDULE_FRAGMENT -> scheduledTripsFragment
            TripsActivity.HISTORY_FRAGMENT -> historyTripsFragment
            else -> historyTripsFragment
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            TripsActivity.IN_PROGRESS_FRAGMENT -> context.getString(R.string.trips_in_progress)
            TripsActivity.SCHEDULE_FRAGMENT -> context.getString(R.string.trips_scheduled)
            TripsActivity.HISTORY_FRAGMENT -> context.getString(R.string.trips_history)
            else -> context.getString(R.string.trips_history)
        }
    }

    /**
     * This fixed count of three must stay in step with the three matched branches in `getItem` and
     * `getPageTitle`.
     */
    override fun getCount(): Int {
        return 3
    }

}
