/*
 * Shows a saved tax profile read-only by parsing the JSON stored under "taxData" in the screen's
 * bundle into TaxData and copying its fields into the text views. The tax ID is always shown,
 * while the business name and address fields are filled only when taxAddress is present.
 */
package es.torsator.pidetaxi.screens.taxprofile.details

import android.os.Bundle

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.utils.JSONUtils

import kotlinx.android.synthetic.main.activity_tax_profile_details.*

class TaxProfileDetailsActivity : BaseActivity<TaxProfileDetailsContract.View, TaxProfileDetailsPresenter>(), TaxProfileDetailsContract.View {

    override var toolbarType: ToolbarType = ToolbarType.NORMAL
    override var mPresenter: TaxProfileDetailsPresenter = TaxProfileDetailsPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(stringId = R.string.title_billing_details)

        updateView()
    }

    private fun updateView() {

        val bundle: Bundle? = this@TaxProfileDetailsActivity.bundle
        val taxDataArg: String? = bundle?.getString("taxData")
        // The !! throws NullPointerException when the bundle or its "taxData" entry is missing, so
        // every caller must pass it.
        val taxData: TaxData = JSONUtils.fromJson<TaxData>(taxDataArg!!)

        nifTv.text = taxData.taxId

        // With no taxAddress the business name is skipped too, so those views keep whatever text
        // the layout gives them.
        taxData.taxAddress?.let { taxAddress ->

            businessNameTv.text = taxData.businessName

            cityTv.text = taxAddress.city
            streetTv.text = taxAddress.streetName
            provinceTv.text = taxAddress.province
            buildingNumberTv.text = taxAddress.buildingNumber
            postalCodeTv.text= taxAddress.postalCode

        }

    }

    override fun getContentLayout(): Int {
        return R.layout.activity_tax_profile_details
    }
}
