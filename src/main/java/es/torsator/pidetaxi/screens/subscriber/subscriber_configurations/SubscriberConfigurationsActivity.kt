/*
 * Collects the per-trip details a subscriber account's rules ask for (passenger, phone,
 * authorization code, trip reason, voucher, destination, cost center), checks them, and returns
 * them as JSON to the calling screen. onCreate reads the launch bundle into fields before any view
 * setup uses them. Destination comes back from a search screen through onActivityResult, and the
 * cost center comes back from a bottom sheet through costCenterCommunicator. On confirm, the
 * visible fields are copied into the config fields and sent back with the result.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_configurations

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.core.view.isVisible

import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.CustomParams
import es.torsator.pidetaxi.entities.Location
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.searchlocation.google.search.SearchLocationActivity
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.SubscriberRulesPresenter
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.cost_center.CostCenterBottomSheet
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.views.DialogUtils
import kotlinx.android.synthetic.main.activity_subscriber_configurations.*

class SubscriberConfigurationsActivity : BaseActivity<SubscriberConfigurationsContract.View, SubscriberConfigurationsPresenter>(),
    SubscriberConfigurationsContract.View {

    override var mPresenter: SubscriberConfigurationsPresenter = SubscriberConfigurationsPresenter()

    override var toolbarType = ToolbarType.NONE

    private var companyId: String? = null
    private var pickupAddress: Address? = null
    private var destinationAddress: Address? = null
    private var subscriberInfo: SubscriberDataAccount? = null
    private var subscriberAccount: SubscriberDataAccount? = null

    private var configPassengerName: String? = null
    private var configPhoneNumber: String? = null
    private var configAuthCode: String? = null
    private var configTripReason: String? = null
    private var configVoucherCode: String? = null

    private var configCostCenterId: String? = null
    private var configCostCenterCompanyCode: String? = null
    private var configCostCenterName: String? = null
    private var ceco: String? = null
    private var selectedCostCenter: CustomParams? = null
    private val subscriberRulesPresenter = SubscriberRulesPresenter()

    // Receives the cost center chosen in the bottom sheet
    private val costCenterCommunicator = object : CostCenterBottomSheet.CostCenterBottomSheetCommunicator {
        // The next time the sheet opens, it receives this cost center.
        override fun onCostCenterSelected(costCenter: CustomParams) {
            selectedCostCenter = costCenter
            // A null code gives a null id, while a code of 42 gives "42"; the name shown and
            // checked on confirm comes from the description.
            configCostCenterId = costCenter.code?.toString()
            configCostCenterName = costCenter.description
        }
    }

    override fun getContentLayout() = R.layout.activity_subscriber_configurations

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.title_subscriber_configuration)

        // init must run first: the two calls after it read subscriberInfo, which init fills from
        // the bundle.
        init()
        initRulesViews()
        handleClick()
        initDefaultCostCenterValue()
    }

    private fun getCompanyIdFromBundle() = mPresenter.getCompanyIdFromBundle(bundle)

    private fun getPickupAddressFromBundle() = mPresenter.getPickupAddressFromBundle(bundle)

    private fun getSubscriberInfoFromBundle() = mPresenter.getSubscriberInfoFromBundle(bundle)

    private fun getSubscriberAccountFromBundle() = mPresenter.getSubscriberAccountFromBundle(bundle)

    private fun navigateToSearchScreen() {
        val bundle = Bundle()
        bundle.putString("companyId", companyId)
        // The search screen gets a location to search around only when the pickup address has one.
        pickupAddress?.location?.let { bundle.putString("locationForPOI", Gson().toJson(it, Location::class.java)) }
        // The chosen address comes back in onActivityResult under Constant.RC_DESTINATION_ADDRESS.
        navigateToWithResult(SearchLocationActivity::class.java, bundle, Constant.RC_DESTINATION_ADDRESS)
    }

    private fun init() {
        etDestination.setOnClickListener {
            navigateToSearchScreen()
        }

        companyId = getCompanyIdFromBundle()
        pickupAddress = getPickupAddressFromBundle()
        subscriberInfo = getSubscriberInfoFromBundle()
        subscriberAccount = getSubscriberAccountFromBundle()
    }

    private fun initRulesViews() {
        // Both flags are nullable, so a null flag counts as false and leaves its field hidden.
        val rules = subscriberInfo!!.rules!!

        if (rules.isAuthorizationCodeRequired == true) {
            tilAuthCode.visible()
        }

        if (rules.isToAddressRequired == true) {
            tilDestination.visible()
        }
    }

    private fun handleClick() {
        btnConfirm.setOnClickListener {
            if (isValidInput()) {
                // configCostCenterId and configCostCenterName here are whatever the bottom sheet
                // or the default preset last set.
                val subscriberConfig = subscriberRulesPresenter.createSubscriberConfigModel(
                    configPassengerName,
                    configPhoneNumber,
                    configAuthCode,
                    configTripReason,
                    configVoucherCode,
                    configCostCenterId,
                    configCostCenterCompanyCode,
                    configCostCenterName,
                    ceco
                )

                val bundle = Bundle()
                bundle.putString("subscriberConfig", Gson().toJson(subscriberConfig))

                // The destination key is added only once an address has been picked, so the caller
                // gets no destination when none was chosen.
                if (destinationAddress != null) {
                    bundle.putString("destinationAddress", Gson().toJson(destinationAddress!!))
                }

                setDataResult(bundle)
                hideKeyboard()
                finish()
            } else {
                DialogUtils.showDialog(this, getString(R.string.msg_all_data_are_required))
            }
        }

        tvChangeCostCenter.setOnClickListener {
            // Cost centers are passed as null when the subscriber has none. The current selection
            // is passed too, so the sheet can open on it.
            val costCenters = subscriberInfo!!.customParams?.let { Gson().toJson(it) }
            val subscriberInformationJson = Gson().toJson(subscriberAccount)
            val selectedCostCenterJson = selectedCostCenter?.let { Gson().toJson(it) }

            CostCenterBottomSheet
                .newInstance(
                    subscriberInformationJson,
                    costCenters,
                    selectedCostCenterJson,
                    costCenterCommunicator
                )
                .show(supportFragmentManager, CostCenterBottomSheet::class.java.name)
        }
    }

    // Checks only the fields that are visible and stops at the first empty one. As it goes, it
    // copies each visible field's text into its config field, so handleClick must call it before
    // building the model. Name and phone are kept untrimmed, so a name of "  " passes, while an
    // auth code of "  " fails.
    private fun isValidInput(): Boolean {
        if (tilPassengerName.isVisible) {
            configPassengerName = etPassengerName.text.toString()
            if (configPassengerName.isNullOrEmpty()) return false
        }

        if (tilPhoneNumber.isVisible) {
            configPhoneNumber = etPhoneNumber.text.toString()
            if (configPhoneNumber.isNullOrEmpty()) return false
        }

        if (tilAuthCode.isVisible) {
            configAuthCode = etAuthCode.text.toString().trim()
            if (configAuthCode.isNullOrEmpty()) return false
        }

        if (tilTripReason.isVisible) {
            configTripReason = etTripReason.text.toString().trim()
            if (configTripReason.isNullOrEmpty()) return false
        }

        if (tilVoucherCode.isVisible) {
            configVoucherCode = etVoucherCode.text.toString().trim()
            if (configVoucherCode.isNullOrEmpty()) return false
        }

        if (tilDestination.isVisible) {
            // The destination field itself is never read here; only an address picked through the
            // search screen counts.
            if (destinationAddress == null) return false
        }

        //checks whether the cc section is displayed and if so, that it is not empty.
        if (rlCostCenter.isVisible && configCostCenterName.isNullOrEmpty()) {
            return false
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled search returns early and keeps any destination chosen before.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Constant.RC_DESTINATION_ADDRESS -> {
                    // The search screen returns the address as JSON under the "address" key; the
                    // field then shows its mapName.
                    val bundle = getDataResult(data!!)
                    destinationAddress = Gson().fromJson(bundle?.getString("address"), Address::class.java)
                    etDestination.setText(destinationAddress!!.mapName)
                }
            }
        }
    }

    // The cost center row shows when the subscriber has cost centers, preset to the default one.
    private fun initDefaultCostCenterValue() {
        // A null or empty list returns here, so the cost center row stays hidden.
        if (subscriberInfo?.customParams.isNullOrEmpty()) return
        rlCostCenter.visible()
        // Only the first entry with a non-empty defaultValue is preset. If there is none, confirm
        // fails until the user picks one. For example, with entries whose defaultValue is null and
        // "1", the second one is preset.
        subscriberInfo?.customParams?.firstOrNull { !it.defaultValue.isNullOrEmpty() }?.let { costCenterCommunicator.onCostCenterSelected(it) }
    }
}
