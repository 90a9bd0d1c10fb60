/*
 * Lists the user's activated subscriber accounts for one company in a bottom sheet and hands a
 * tapped account to the host before closing. The host gets the callback only if it implements
 * Communicator. In onCreate the accounts are parsed from the subscriberInfoList argument and
 * filtered by the presenter with companyId. Each onResume then builds a fresh adapter and either
 * fills it from that list or shows the empty-state layout. updateSubscriberData lets the host swap
 * the list in later and switches the empty-state layout on or off. The add link opens the screen
 * for activating a subscriber account.
 */
package es.torsator.pidetaxi.screens.taxiontheFly.subscribers_bottom_sheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.screens.paymentmethods.presenter.PaymentMethodPresenter
import es.torsator.pidetaxi.screens.payments.user_payments.listing.adapters.UserSubscriberAccountsAdapter
import es.torsator.pidetaxi.screens.subscriber.activate.ActivateSubscriberAccountActivity
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.navigateTo
import es.torsator.pidetaxi.utils.extensions.visible

class TOTFSubscribersBottomSheet : BottomSheetDialogFragment() {

    /**
     * Set in onAttach only when the host context implements Communicator, and cleared in onDetach.
     */
    private var communicator : Communicator? = null

    private lateinit var subscriberAccountsAdapter: UserSubscriberAccountsAdapter
    private var companyId: String? = null
    private val paymentMethodPresenter by lazy { PaymentMethodPresenter() }
    /**
     * Assigned in onCreate and again by updateSubscriberData; onResume reads it, so it is always
     * set before the adapter is filled.
     */
    private lateinit var userSubscriberAccounts: List<SubscriberDataAccount>

    companion object {

        fun newInstance(
            subscriberInfoListString : String ?= null,
            companyId: String
        ): TOTFSubscribersBottomSheet {
            val bottomSheet = TOTFSubscribersBottomSheet()
            bottomSheet.arguments = bundleOf(
                "subscriberInfoList" to subscriberInfoListString,
                "companyId" to companyId
            )
            return bottomSheet
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomSheet)
        // Must be read before getSubscriberData, which uses companyId!!, so a missing companyId
        // argument throws here in onCreate.
        companyId = arguments?.getString("companyId")
        // Parsing happens once per instance; later changes arrive only through
        // updateSubscriberData.
        getSubscriberData()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.bottom_sheet_totf_subscribers, container, false)

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the adapter is rebuilt from the current userSubscriberAccounts
        // each time.
        initViews()
        initAdapter()
    }

    private val onActionListener: OnActionListener<SubscriberDataAccount> = object: OnActionListener<SubscriberDataAccount> {
        override fun onAction(data: SubscriberDataAccount, actionType: String) {
            // Without a Communicator host the tap only dismisses the sheet.
            communicator?.onAccountSelected(data)
            dismiss()
        }
    }

    private fun initViews() {
        requireView().findViewById<PideTaxiTextView>(R.id.tvAddSubscriberAccount).setOnClickListener {
            navigateTo(ActivateSubscriberAccountActivity::class.java)
        }
    }

    private fun getSubscriberData() {
        val subscriberInfoList = paymentMethodPresenter.getSubscriberInfoListFromBundle(arguments)
        this.userSubscriberAccounts = paymentMethodPresenter.getUserActivatedSubscriberAccounts(
            subscriberInfoList, companyId!!
        )
    }

    private fun initAdapter() {
        // Starts empty and is filled by checkUserSubscriberAccountsSize just below.
        subscriberAccountsAdapter = UserSubscriberAccountsAdapter(ArrayList(), onActionListener, null)
        checkUserSubscriberAccountsSize()
        requireView().findViewById<RecyclerView>(R.id.rvAvailableSubscriberAccounts).run {
            layoutManager = LinearLayoutManager(context)
            adapter = subscriberAccountsAdapter
        }
    }

    private fun checkUserSubscriberAccountsSize() {
        // This path only shows the empty-state layout and never hides it; hiding happens in
        // updateSubscriberData.
        if (userSubscriberAccounts.size > 0) {
            subscriberAccountsAdapter.updateList(userSubscriberAccounts)
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rlNoAvailableSubscribers).visible()
        }
    }

    /**
     * Replaces the stored accounts with the given list, filtered by the given companyId, then
     * refreshes the list on screen if it exists.
     */
    fun updateSubscriberData(companyId: String, subscriberInfoList: List<SubscriberDataAccount>) {
        userSubscriberAccounts = paymentMethodPresenter.getUserActivatedSubscriberAccounts(subscriberInfoList, companyId)
        // The adapter is built only at the first onResume (from userSubscriberAccounts, set above),
        // and requireView() throws when the view is not created or already destroyed; catching
        // this keeps the call usable at those times.
        try {
            subscriberAccountsAdapter.updateList(userSubscriberAccounts)
            // Checks the adapter's own list after the update, so the empty-state layout matches
            // what is actually shown.
            if (subscriberAccountsAdapter.subscriberAccounts.size <= 0) {
                requireView().findViewById<RelativeLayout>(R.id.rlNoAvailableSubscribers).visible()
            } else {
                requireView().findViewById<RelativeLayout>(R.id.rlNoAvailableSubscribers).gone()
            }
        } catch (e: Exception) {
            // When the call fails, the new list is still kept in userSubscriberAccounts, so the
            // next onResume shows it.
            e.printStackTrace()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement Communicator leaves communicator null, so selections are
        // not reported.
        if (context is Communicator) {
            communicator = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        communicator = null
    }

    interface Communicator {
        fun onAccountSelected(subscriberAccount: SubscriberDataAccount)
    }
}
