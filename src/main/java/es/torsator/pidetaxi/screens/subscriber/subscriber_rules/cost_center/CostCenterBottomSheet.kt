/*
 * Lists the cost centers handed in as argument strings in a bottom sheet, reports the one the user
 * taps to the communicator, then closes. newInstance puts the strings in the arguments bundle and
 * sets the communicator straight on the instance. On each resume the presenter parses the list and
 * the selection from those arguments, falls back to a presenter-chosen default when no selection
 * comes back, and a new adapter is built from them. The communicator is kept only in a field, not
 * in the arguments, so a sheet the system recreates has none, and a tap then only dismisses it.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_rules.cost_center

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.CustomParams
import java.io.Serializable

class CostCenterBottomSheet : BottomSheetDialogFragment() {

    private var communicator: CostCenterBottomSheetCommunicator? = null

    private var costCenters: List<CustomParams>? = null
    private var selectedCostCenter: CustomParams? = null

    private val costCenterPresenter = CostCenterPresenter()

    companion object {

        const val ARG_COST_CENTERS = "costCenters"
        const val ARG_SELECTED_COST_CENTER = "selectedCostCenter"
        const val ARG_COST_CENTER_COMMUNICATOR = "costCenterComm"
        const val ARG_SELECTED_SUBSCRIBER_ACCOUNT = "selectedSubscriberAccount"

        // The list and the selection arrive as strings and are parsed by the presenter. The
        // communicator is handed to the sheet itself, as it holds its host screen.
        fun newInstance(
            selectedSubscriberAccountString: String,
            costCentersString: String ?= null,
            selectedCostCenterString : String ?= null,
            costCenterBottomSheetCommunicator: CostCenterBottomSheetCommunicator
        ): CostCenterBottomSheet {
            val bottomSheet = CostCenterBottomSheet()
            bottomSheet.arguments = bundleOf(
                ARG_COST_CENTERS to costCentersString,
                ARG_SELECTED_COST_CENTER to selectedCostCenterString,
                ARG_SELECTED_SUBSCRIBER_ACCOUNT to selectedSubscriberAccountString
            )
            bottomSheet.communicator = costCenterBottomSheetCommunicator
            return bottomSheet
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomSheet)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.bottom_sheet_cost_center, container, false)

    /**
     * Runs on every resume, so the list and selection are parsed again from the arguments and the
     * adapter is replaced each time the sheet comes back.
     */
    override fun onResume() {
        super.onResume()
        getAllCostCentersFromArguments()
        getDefaultSelectedCostCenter()
        // Must follow the two reads above, since the adapter is built from the fields they set.
        initAdapter()
    }

    private fun getAllCostCentersFromArguments() {
        costCenters = costCenterPresenter.getCostCentersFromArguments(arguments)
    }

    private fun getDefaultSelectedCostCenter() {
        selectedCostCenter = costCenterPresenter.getSelectedCostCenterFromArguments(arguments)
        // The default is asked for only when no selection could be read from the arguments.
        if (selectedCostCenter == null) {
            selectedCostCenter = costCenterPresenter.getDefaultSelectedCostCenter(arguments)
        }
    }

    private fun initAdapter() {
        // requireView() works here because onResume comes after onCreateView has made the view.
        requireView().findViewById<RecyclerView>(R.id.rvCostCenters).run {
            layoutManager = LinearLayoutManager(context)
            // costCenters!! throws if the presenter returned null for the list.
            adapter = CostCenterAdapter(costCenters!!, onActionListener, selectedCostCenter)
        }
    }

    private val onActionListener: OnActionListener<CustomParams> = object: OnActionListener<CustomParams> {
        override fun onAction(data: CustomParams, actionType: String) {
            // With no communicator set, the sheet just closes and the choice is lost.
            communicator?.onCostCenterSelected(data)
            dismiss()
        }
    }

    interface CostCenterBottomSheetCommunicator : Serializable {
        fun onCostCenterSelected(subscriberCostCenter: CustomParams)
    }
}
