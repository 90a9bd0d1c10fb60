/*
 * Collects a subscriber account's trip rule values (passenger name, phone, authorization code,
 * trip reason, voucher code and cost center) in a dialog before a ride is confirmed. On creation
 * it shows the authorization-code field when the subscriber's rules require it, and shows the
 * cost-center row with an optional preset. Tapping the change link opens CostCenterBottomSheet
 * with Gson-serialized inputs, and its choice comes back through costCenterCommunicator into the
 * dialog's config fields. On confirm, isValidInput copies each visible field into those same
 * fields, and only when every check passes does the presenter build a SubscriberConfig for the
 * listener before the dialog closes.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_rules

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BaseDialog
import es.torsator.pidetaxi.entities.CustomParams
import es.torsator.pidetaxi.entities.SubscriberConfig
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.screens.subscriber.subscriber_rules.cost_center.CostCenterBottomSheet
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.views.DialogUtils

class SubscriberRulesDialog (
    var activity           : BaseActivity<*, *>,
    private val subscriberInfo     : SubscriberDataAccount,
    private var selectedSubscriberAccount: SubscriberDataAccount,
    private val listener           : SubscriberRulesDialogListener
        ) : BaseDialog(activity) {

    /**
     * Called only after validation passes, just before the dialog dismisses itself.
     */
    interface SubscriberRulesDialogListener {
        fun onSubscriberRulesFilled(subscriberConfig: SubscriberConfig)
    }

    private val subscriberRulesPresenter = SubscriberRulesPresenter()

    // Keeps the cost center picked in the bottom sheet
    private val costCenterCommunicator = object : CostCenterBottomSheet.CostCenterBottomSheetCommunicator {
        override fun onCostCenterSelected(costCenter: CustomParams) {
            // The whole object is kept so that reopening the sheet can pass it back as the current
            // choice, while the id and name feed the config; a null code gives a null id.
            selectedCostCenter = costCenter
            configCostCenterId = costCenter.code?.toString()
            configCostCenterName = costCenter.description
        }
    }

    /**
     * Stays null until the user picks a cost center or a default is preset.
     */
    private var selectedCostCenter:CustomParams? = null

    /**
     * These public values are filled by isValidInput and the cost-center callback; a field whose
     * view is hidden keeps its previous value, null by default, and is passed to the presenter as
     * is.
     */
    var configPassengerName:String? = null
    var configPhoneNumber:String? = null
    var configAuthCode:String? = null
    var configTripReason:String? = null
    var configVoucherCode:String? = null
    var configCostCenterId:String? = null
    var configCostCenterCompanyCode:String? = null
    var configCostCenterName:String? = null
    var ceco:String? = null

    /**
     * initDefaultCostCenterValue runs last, and the row visibility and preset name it sets are
     * what the cost-center check in isValidInput reads.
     */
    override fun onCreate() {
        initViews()
        handleClick()
        initDefaultCostCenterValue()
    }

    private fun initViews() {

        // rules must be non-null here or the `!!` throws; comparing with true treats a null flag
        // as not required.
        if(subscriberInfo.rules!!.isAuthorizationCodeRequired == true) {
            findViewById<TextInputLayout>(R.id.tilAuthCode).visible()
        }

    }

    private fun handleClick() {
        findViewById<AppCompatButton>(R.id.btnConfirm).setOnClickListener {

            if(isValidInput()){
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
                listener.onSubscriberRulesFilled(subscriberConfig)
                dismiss()
            }else {
                // Shown on every failed check, alongside the error mark on the first field that
                // failed.
                DialogUtils.showDialog(activity, activity.getString(R.string.msg_all_data_are_required))
            }
        }

        findViewById<TextView>(R.id.tvChangeCostCenter).setOnClickListener {
            // A null customParams list is passed to the sheet as a null string, not as "[]".
            val customParams = subscriberInfo.customParams?.let { Gson().toJson(it) }
            val selectSubscriber = Gson().toJson(selectedSubscriberAccount)
            val selectedCostCenterString = selectedCostCenter?.let { Gson().toJson(it) }
            CostCenterBottomSheet.newInstance(selectSubscriber, customParams, selectedCostCenterString, costCenterCommunicator)
                    .show(activity.supportFragmentManager, CostCenterBottomSheet::class.java.name)
        }

        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Fields are checked in a fixed order and the method returns at the first empty one, so only
     * that field gets an error mark, though the values of fields checked before it are already
     * stored. For example, a passenger name of "   " trims to "" and fails before the phone is
     * read.
     */
    private fun isValidInput(): Boolean {
        if(findViewById<TextInputLayout>(R.id.tilPassengerName).visibility == View.VISIBLE) {
            this.configPassengerName = findViewById<EditText>(R.id.etPassengerName).text.toString().trim()
            if (this.configPassengerName.isNullOrEmpty()) {
                findViewById<EditText>(R.id.etPassengerName).error = activity.getString(R.string.label_required)
                return false
            }
        }

        if(findViewById<TextInputLayout>(R.id.tilPhoneNumber).visibility == View.VISIBLE) {
            this.configPhoneNumber = findViewById<EditText>(R.id.etPhoneNumber).text.toString().trim()
            if (this.configPhoneNumber.isNullOrEmpty()) {
                findViewById<EditText>(R.id.etPhoneNumber).error = activity.getString(R.string.label_required)
                return false
            }
        }

        if(findViewById<TextInputLayout>(R.id.tilAuthCode).visibility == View.VISIBLE){
            this.configAuthCode = findViewById<EditText>(R.id.etAuthCode).text.toString().trim()
            if (this.configAuthCode.isNullOrEmpty()) {
                findViewById<EditText>(R.id.etAuthCode).error = activity.getString(R.string.label_required)
                return false
            }
        }

        if(findViewById<TextInputLayout>(R.id.tilTripReason).visibility == View.VISIBLE){
            this.configTripReason = findViewById<EditText>(R.id.etTripReason).text.toString().trim()
            if (this.configTripReason.isNullOrEmpty()) {
                findViewById<EditText>(R.id.etTripReason).error = activity.getString(R.string.label_required)
                return false
            }
        }

        if(findViewById<TextInputLayout>(R.id.tilVoucherCode).visibility == View.VISIBLE){
            this.configVoucherCode = findViewById<EditText>(R.id.etVoucherCode).text.toString().trim()
            if (this.configVoucherCode.isNullOrEmpty()) {
                findViewById<EditText>(R.id.etVoucherCode).error = activity.getString(R.string.label_required)
                return false
            }
        }

        // The cost center counts as chosen by its name only, which the bottom-sheet callback and
        // the default preset both set.
        if(findViewById<RelativeLayout>(R.id.rlCostCenter).visibility == View.VISIBLE){
            if(this.configCostCenterName.isNullOrEmpty()){
                findViewById<TextView>(R.id.tvCostCenterError).visibility = View.VISIBLE
                return false
            }
        }

        return true
    }

    override fun getLayout(): Int {
        return R.layout.dialog_subscriber_rules
    }

    // The cost center row shows when the subscriber has cost centers, preset to the default one.
    private fun initDefaultCostCenterValue() {
        // Null or an empty list leaves the row hidden, so the cost-center check is skipped.
        if (subscriberInfo.customParams.isNullOrEmpty()) return
        findViewById<RelativeLayout>(R.id.rlCostCenter).visible()
        // Picks the first entry with a non-empty defaultValue: for entries A (defaultValue "") and
        // B (defaultValue "x"), B is preselected; if none has one, nothing is preset and confirm
        // fails until the user picks one.
        subscriberInfo.customParams?.firstOrNull { !it.defaultValue.isNullOrEmpty() }?.let { costCenterCommunicator.onCostCenterSelected(it) }
    }
}
