/*
 * Bottom sheet listing subscriber accounts that arrive as a JSON string in its arguments, which
 * newInstance sets up. On each resume Gson parses the JSON into a list, which is handed to a fresh
 * SubscriberAccountsAdapter. Tapping a row passes the account to the host activity, if it
 * implements SubscriberAccountsFragmentCommunicator, and dismisses the sheet. The host reference
 * is held only between onAttach and onDetach.
 */
package es.torsator.pidetaxi.screens.subscriber.accounts

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import kotlinx.android.synthetic.main.bottom_sheet_subscriber_accounts.view.*

class SubscriberAccountsBottomSheet : BottomSheetDialogFragment() {

    // Null unless the host context implements the interface; in that case selections go nowhere,
    // but the sheet still dismisses.
    private var communicator: SubscriberAccountsFragmentCommunicator? = null

    private var subscriberAccountsPresenter: SubscriberAccountsPresenter = SubscriberAccountsPresenter()

    companion object{
        const val ARG_SELECTED_SUBSCRIBER_ACCOUNT = "selectedAccount"
        const val ARG_SUBSCRIBER_DATA = "subscriberData"

        // Both values are stored as JSON strings, and either may be null; a null subscriber list
        // leaves the recycler view without an adapter.
        fun newInstance(selectedAccountString: String? = null, subscriberDataList: String? = null): SubscriberAccountsBottomSheet {
            val bottomSheetSubscriberAccountsFragment = SubscriberAccountsBottomSheet()
            val args = Bundle()
            args.putString(ARG_SELECTED_SUBSCRIBER_ACCOUNT, selectedAccountString)
            args.putString(ARG_SUBSCRIBER_DATA, subscriberDataList)
            bottomSheetSubscriberAccountsFragment.arguments = args
            return bottomSheetSubscriberAccountsFragment
        }
    }

    interface SubscriberAccountsFragmentCommunicator{
        fun onSubscriberAccountSelected(subscriberAccount: SubscriberDataAccount)
    }

    private val onActionListener = object : OnActionListener<SubscriberDataAccount> {
        override fun onAction(dataAccount: SubscriberDataAccount, actionType: String) {
            // Delivers the selection first, then closes the sheet.
            this@SubscriberAccountsBottomSheet.communicator?.onSubscriberAccountSelected(dataAccount)
            this@SubscriberAccountsBottomSheet.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomSheet)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_subscriber_accounts, container, false)
    }

    // Runs on every resume, so the list is re-parsed and a new adapter is installed each time the
    // sheet returns to the foreground.
    override fun onResume() {
        super.onResume()
        initSelectedSubscriberAccount()
        initAdapter()
    }

    private fun initSelectedSubscriberAccount() {
        val selectedAccountString = arguments?.getString(ARG_SELECTED_SUBSCRIBER_ACCOUNT)
        if (selectedAccountString != null) {
            val selectedAccount = Gson().fromJson<SubscriberDataAccount>(selectedAccountString, SubscriberDataAccount::class.java)
        }
    }

    private fun initAdapter() {
        arguments?.getString(ARG_SUBSCRIBER_DATA)?.let {
            // A TypeToken keeps the generic element type, which Gson needs to build
            // SubscriberDataAccount objects instead of plain maps.
            val listType = object : TypeToken<MutableList<SubscriberDataAccount?>?>() {}.type
            val subscriberDataList = Gson().fromJson<MutableList<SubscriberDataAccount>>(it, listType)
            val adapter = SubscriberAccountsAdapter(subscriberDataList, this.onActionListener)
            // requireView succeeds here because onResume follows onCreateView, which returned the
            // inflated layout.
            val recyclerView = requireView().rvSubscriberAccounts
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = adapter
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SubscriberAccountsFragmentCommunicator) {
            this.communicator = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        this.communicator = null
    }
}
