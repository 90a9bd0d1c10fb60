/*
 * Lists the user's unpaid trips and leads to payment. Each resume clears the empty state, asks the
 * presenter for the list and registers a local broadcast receiver. The receiver refetches the list
 * whenever a trip needs to be paid. It is unregistered in onPause, so live updates only arrive
 * while the screen is in the foreground. The presenter answers through showUnpaidTripsList, which
 * rebuilds the adapter and chooses between the list and the empty state. The pay action opens
 * PayActivity for the chosen trip.
 */
package es.torsator.pidetaxi.screens.payments.unpaid_trips_listing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.TrackingInfo
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.pay.PayActivity
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible
import kotlinx.android.synthetic.main.activity_unpaid_trips_list.*

class UnpaidTripsListActivity : BaseActivity<UnpaidTripsListContract.View, UnpaidTripsListPresenter>(), UnpaidTripsListContract.View {

    private lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var unpaidTripsAdapter: UnpaidTripsAdapter

    override var mPresenter: UnpaidTripsListPresenter =
        UnpaidTripsListPresenter()

    // Lazy creation keeps one receiver instance, so the object unregistered in onPause is the same
    // one registered in onResume.
    private val mTripsReceiver by lazy { UnpaidTripsReceiver() }

    override fun getContentLayout(): Int {
        return R.layout.activity_unpaid_trips_list
    }

    override var toolbarType: ToolbarType = ToolbarType.NORMAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarTitle(R.string.title_unpaid_trips)
    }

    override fun onResume() {
        super.onResume()

        // The list is shown by default until the presenter reports, so an old empty state does not
        // linger while loading.
        hideEmptyState()

        mPresenter.getUnpaidTripsList()

        LocalBroadcastManager.getInstance(this).registerReceiver(mTripsReceiver, IntentFilter().apply {
            this.addAction("es.torsator.pidetaxi.tripNeedsToBePaid")
        })
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTripsReceiver)
    }

    override fun showUnpaidTripsList(userUnpaidTrips: List<TrackingInfo>) {
        // A new adapter and layout manager are built on every result, replacing the whole list
        // rather than updating it.
        unpaidTripsAdapter =
            UnpaidTripsAdapter(
                userUnpaidTrips,
                onActionListener
            )

        linearLayoutManager = LinearLayoutManager(this)

        unpaidTripsRv.layoutManager = linearLayoutManager
        unpaidTripsRv.adapter = unpaidTripsAdapter

        // For example, three trips keep the list visible, while zero trips hide it and show the
        // empty label.
        if (userUnpaidTrips.size > 0) {
            hideEmptyState()
        } else {
            showEmptyStateView()
        }
    }

    override fun showEmptyStateView() {
        unpaidTripsRv.gone()
        layoutEmptyState.visible()
        tvEmptyLabel.setText(R.string.empty_unpaid_trips)
    }

    override fun hideEmptyState() {
        layoutEmptyState.gone()
        unpaidTripsRv.visible()
    }

    // Matches the action string sent by UnpaidTripsAdapter; any other action is ignored.
    private val onActionListener = object : OnActionListener<TrackingInfo> {
        override fun onAction(data: TrackingInfo, actionType: String) {
            when (actionType) {
                "actionPay" -> {
                    val extras = HashMap<String, String>()

                    // A trip with a null tripId still opens PayActivity, but without a tripId
                    // extra.
                    data.tripId?.let { tripId ->
                        extras["tripId"] = tripId
                    }

                    navigateToWithIntentExtras(PayActivity::class.java, extras)
                }
            }
        }
    }

    inner class UnpaidTripsReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only this action triggers a refetch, even though the receiver could be registered
            // for others.
            if (intent?.action == "es.torsator.pidetaxi.tripNeedsToBePaid") {
                mPresenter.getUnpaidTripsList()
            }
        }
    }
}
