/*
 * Lists the user's billing tax profiles in a RecyclerView, asking TaxProfileListPresenter for them
 * on every onResume and building a new adapter for each list the presenter returns. A row tap
 * returns the JSON-serialized TaxData to the caller when the screen was opened for an invoice
 * request, and opens its details otherwise. Deleting goes from the confirmation dialog to the
 * presenter and then to onDeleteTaxProfileSuccess, which drops the item the adapter remembered and
 * shows the empty state once no rows remain.
 */
package es.torsator.pidetaxi.screens.taxprofile.listing

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.taxprofile.add.AddTaxProfileActivity
import es.torsator.pidetaxi.screens.taxprofile.details.TaxProfileDetailsActivity
import es.torsator.pidetaxi.utils.JSONUtils
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_tax_profile_list.*

class TaxProfileListActivity : BaseActivity<TaxProfileListContract.View, TaxProfileListPresenter>(), TaxProfileListContract.View {

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var taxProfileAdapter: TaxProfileAdapter

    override var toolbarType = ToolbarType.NORMAL
    override var mPresenter: TaxProfileListPresenter = TaxProfileListPresenter()
    // Read from the launching bundle in onCreate; either flag makes row taps return the selection
    // instead of opening details.
    private var actionRequestInvoice = false
    private var actionRequestInvoicePortugal = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.title_billing_data)
        // getBoolean returns false for a missing key, so a plain launch keeps the details
        // behaviour.
        bundle?.let{
            actionRequestInvoice = it.getBoolean("actionRequestInvoice")
        }
        bundle?.let{
            actionRequestInvoicePortugal = it.getBoolean("actionRequestPortugalInvoice")
        }
    }

    override fun onResume() {
        super.onResume()

        // Makes the list visible again after an earlier empty state, until the presenter's
        // response says otherwise.
        hideEmptyState()

        mPresenter.getTaxProfileList()
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_tax_profile_list
    }

    override fun showTaxProfileList(taxProfiles: MutableList<TaxData>) {
        hideEmptyState()
        // taxProfileAdapter is lateinit, so onDeleteTaxProfileSuccess depends on this having run
        // at least once before a deletion succeeds.
        taxProfileAdapter = TaxProfileAdapter(taxProfiles, onActionListener)
        linearLayoutManager = LinearLayoutManager(this)

        taxProfileRv.layoutManager = linearLayoutManager
        taxProfileRv.adapter = taxProfileAdapter
    }

    private val onActionListener = object : OnActionListener<TaxData> {
        override fun onAction(data: TaxData, actionType: String) {
            when (actionType) {
                "actionDetails" -> {
                    // The profile travels as a JSON string under the "taxData" key, both in the
                    // returned result and in the details navigation.
                    val parameter = JSONUtils.toJson<TaxData>(data)
                    val bundle = Bundle()
                    bundle.putString("taxData", parameter)
                    // When opened to pick billing data for an invoice, return the selection instead of showing details
                    if (actionRequestInvoice || actionRequestInvoicePortugal){
                        setDataResult(bundle)
                        hideKeyboard()
                        finish()
                    }else{
                        navigateTo(TaxProfileDetailsActivity::class.java, bundle)
                    }
                }
                "actionDelete" -> {
                    showDeleteConfirmationDialog(data)
                }
            }
        }
    }

    override fun onDeleteTaxProfileSuccess() {
        // Removes the item stored by the adapter's last delete tap, which assumes the confirmed
        // deletion is the most recently tapped one.
        taxProfileAdapter.deleteTaxData()
        if (taxProfileAdapter.itemCount == 0){
            showEmptyStateView()
        }
    }

    private fun showDeleteConfirmationDialog(taxData: TaxData) {
        showConfirmationDialog(object : ConfirmationDialogListener {
            override fun onClick() {
                // The !! operators throw if taxId or country is null, so only profiles with both
                // values set can be deleted from here.
                mPresenter.deleteTaxProfile(taxId = taxData.taxId!!, country = taxData.country!!)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_add, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add -> {
                navigateTo(AddTaxProfileActivity::class.java)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showEmptyStateView() {
        taxProfileRv.visibility = View.GONE
        layoutEmptyState.visibility = View.VISIBLE
        tvEmptyLabel.setText(R.string.empty_billing_data)
        btnAddNew.setText(R.string.add_new_billing_data)
        btnAddNew.visibility = View.VISIBLE
        // setOnClickListener replaces any earlier listener, so showing the empty state repeatedly
        // does not stack navigations.
        btnAddNew.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                navigateTo(AddTaxProfileActivity::class.java)
            }

        })
    }

    override fun hideEmptyState() {
        layoutEmptyState.visibility = View.GONE
        taxProfileRv.visibility = View.VISIBLE
    }

}
