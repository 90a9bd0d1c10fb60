/*
 * Shows the user's past trips in a paged list and opens a trip's details when a row's details area
 * is tapped. When the view is created, the paging state is reset, the adapter and scroll listener
 * are set up, and page 1 is requested. Each scroll-triggered load increments pageNumber and asks
 * the presenter, whose reply arrives in showHistoryTrips. That callback syncs pageNumber with the
 * server, works out the page count, replaces or extends the list and updates the empty state. The
 * scroll listener reads isLoadingMoreTrips and totalPages to avoid starting extra requests.
 */
package es.torsator.pidetaxi.screens.trips.listing.history

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BaseFragment
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.base.RecyclerViewScrollListener
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.screens.trips.details.TripDetailsActivity

class HistoryTripsFragment :
    BaseFragment<HistoryTripsContract.View, HistoryTripsPresenter>(),
    HistoryTripsContract.View {

    companion object {
        private var instance: HistoryTripsFragment? = null

        /**
         * Lazily creates one shared instance and checks again inside the lock, so two threads
         * cannot both create it.
         */
        fun getInstance(): HistoryTripsFragment {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance =
                            HistoryTripsFragment()
                    }

                }
            }
            return instance!!
        }
    }

    var historyTripsAdapter: HistoryTripsAdapter? = null
    var pageNumber = 0
    private var isLoadingMoreTrips = false
    private var totalPages = 0
    override lateinit var mPresenter: HistoryTripsPresenter
    private lateinit var linearLayoutManager: LinearLayoutManager

    private val onActionListener = object : OnActionListener<Trip> {
        override fun onAction(data: Trip, actionType: String) {
            //Navigate to trip details screen
            val bundle = Bundle()
            // The trip id is passed to the details screen as the tripId extra.
            bundle.putString("tripId", data.id)
            (activity as BaseActivity<*, *>).navigateTo(TripDetailsActivity::class.java, bundle)
        }
    }

    init {
        mPresenter = HistoryTripsPresenter()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These are reset because the shared instance can have its view created again, so paging
        // starts over from page 1.
        pageNumber = 0
        totalPages = 0
        isLoadingMoreTrips = false
        initAdapter()
        getTrips()
    }

    private fun initAdapter() {
        historyTripsAdapter = HistoryTripsAdapter(
            mutableListOf(),
            onActionListener
        )
        linearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.historyTripsRv).apply {
            layoutManager = linearLayoutManager
            adapter = historyTripsAdapter
            addOnScrollListener(object : RecyclerViewScrollListener(linearLayoutManager) {
                override fun loadMoreItems() {
                    getTrips()
                }

                override fun getTotalPageCount(): Int {
                    return totalPages
                }

                // Before the first reply totalPages is 0. Once getTrips has set pageNumber to 1,
                // this stays true and no second load starts.
                override fun isLastPage(): Boolean {
                    return pageNumber >= totalPages
                }

                override fun isLoading(): Boolean {
                    return isLoadingMoreTrips
                }
            })
        }
    }

    fun getTrips() {
        // Incremented before the request is sent; the reply then overwrites it with the page
        // number the server returned.
        pageNumber++
        isLoadingMoreTrips = true
        mPresenter.getHistoryTrips(pageNumber)
    }

    override fun showHistoryTrips(trips: ListBaseResponse<List<Trip>>) {
        isLoadingMoreTrips = false
        pageNumber = trips.pageNumber
        // This is ceiling division: a totalCount of 25 with a pageSize of 10 gives 2, plus 1 for
        // the remainder, so 3 pages.
        totalPages = trips.totalCount / trips.pageSize
        if (trips.totalCount % trips.pageSize > 0) {
            totalPages += 1
        }
        // Page 1 replaces the whole list so a reload does not duplicate rows; later pages are
        // appended.
        if (pageNumber > 1) {
            historyTripsAdapter?.addTrips(trips.result)
        } else {
            historyTripsAdapter?.clearTrips()
            historyTripsAdapter?.addTrips(trips.result)
        }

        checkTripsListSize()
    }

    fun checkTripsListSize() {
        historyTripsAdapter?.trips?.let { trips ->
            if (trips.size > 0) {
                requireView().findViewById<View>(R.id.layoutEmptyState).visibility = View.GONE
            } else {
                showEmptyStateView()
            }
        }
    }

    override fun showEmptyStateView() {
        requireView().findViewById<View>(R.id.layoutEmptyState).visibility = View.VISIBLE
        requireView().findViewById<PideTaxiTextView>(R.id.tvEmptyLabel)
            .setText(R.string.empty_trips_history)
    }

    override fun getLayout(): Int {
        return R.layout.fragment_history_trips
    }
}
