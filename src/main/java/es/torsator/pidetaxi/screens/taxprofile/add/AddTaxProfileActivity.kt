/*
 * Collects billing details in a form and submits them through the presenter as a TaxData: tax ID,
 * business name, address and country. The country starts as the one read from the SIM and can be
 * replaced from the countries screen. When the tax-ID field loses focus, the presenter searches
 * for an existing profile, and a found one fills and locks the address fields. Every text change
 * re-runs validation, which gates the continue button. Picking a new country unlocks and clears
 * the form, and leaving with typed data asks for confirmation first.
 */
package es.torsator.pidetaxi.screens.taxprofile.add

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.EditText

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.Country
import es.torsator.pidetaxi.entities.TaxAddress
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.enums.LanguagesSupported
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.register.countries.CountriesActivity
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.CountriesUtil
import es.torsator.pidetaxi.utils.EditTextUtils
import es.torsator.pidetaxi.utils.JSONUtils
import es.torsator.pidetaxi.utils.TextFieldUtils
import es.torsator.pidetaxi.utils.extensions.*
import es.torsator.pidetaxi.utils.language.LangUtility
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_add_tax_profile.*

class AddTaxProfileActivity : BaseActivity<AddTaxProfileContract.View, AddTaxProfilePresenter>(),
    AddTaxProfileContract.View {

    // Receives searchTaxProfile and addTaxProfile calls; their outcomes come back through
    // onSearchTaxProfileSuccess and onAddTaxProfileSuccess.
    override var mPresenter: AddTaxProfilePresenter = AddTaxProfilePresenter()
    override fun getContentLayout() = R.layout.activity_add_tax_profile
    override var toolbarType: ToolbarType = ToolbarType.NORMAL
    // Starts as an empty Country until initView replaces it with the SIM country; its code is sent
    // with both the search and the created TaxData.
    var globalCountry: Country = Country()

    // Looks up an existing tax profile once the NIF field loses focus
    private val onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
        if (!hasFocus) {
            // The cast holds because this listener is attached only to nifEt in initView.
            val nif = (view as EditText).text.toString()
            val countryCode = globalCountry.code

            // Both must be non-empty, so no search is made while the tax ID is blank or the
            // country has no code.
            if (nif.isNotEmpty() && countryCode.isNotEmpty()) {
                showLoading()
                mPresenter.searchTaxProfile(nif, countryCode)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.title_add_billing_details)
        initView()
        initTextWatchers()
    }

    private fun initView() {
        // Starts disabled because no watcher has fired yet to run isValidInput.
        continueBtn.disable()
        continueBtn.setOnClickListener(this)
        countryTv.setOnClickListener(this)
        nifEt.onFocusChangeListener = onFocusChangeListener
        // Must run before getCountryName, which reads globalCountry.
        globalCountry = CountriesUtil.gettingCountryFromSim(this)
        countryTv.text = getCountryName()
        getToolbar().setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun getCountryName() : String {
        // Reads the device's system locale, not LangUtility; any language other than the one in
        // R.string.spanish shows countryName.
        return if (Resources.getSystem().configuration.locale.language == getString(R.string.spanish)) {
            globalCountry.countryName_es
        } else {
            globalCountry.countryName
        }
    }

    private fun initTextWatchers() {
        // Each of the seven watchers re-runs the full validation, so the button state follows
        // edits in any field.
        streetNameEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidInput()
            }
        })
        cityEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidInput()
            }
        })
        provinceEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidInput()
            }
        })
        buildingNumberEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidInput()
            }
        })
        postalCodeEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidInput()
            }
        })
        nifEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidInput()
            }
        })
        businessNameEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                isValidInput()

            }
        })
    }

    // Reached after the presenter reports the profile was added; the keyboard is hidden before the
    // screen closes.
    override fun onAddTaxProfileSuccess() {
        hideKeyboard()
        finish()
    }

    override fun onSearchTaxProfileSuccess(taxData: TaxData?) {
        // A null result leaves the form as typed and editable.
        taxData?.let { updateView(it) }
    }

    // Fills the form with the found profile and locks it
    private fun updateView(taxData: TaxData) {
        val taxAddress = taxData.taxAddress
        // Each setText fires that field's watcher, so isValidInput re-runs and may enable continue
        // once the filled values make every field non-blank.
        businessNameEt.setText(taxData.businessName)
        cityEt.setText(taxAddress?.city)
        streetNameEt.setText(taxAddress?.streetName)
        provinceEt.setText(taxAddress?.province)
        buildingNumberEt.setText(taxAddress?.buildingNumber)
        postalCodeEt.setText(taxAddress?.postalCode)
        EditTextUtils.disableAllFields(taxDataLayout)
        EditTextUtils.disableAllFields(llBuildingNumPostalCode)
    }

    private fun addTaxProfile() {
        mPresenter.addTaxProfile(createTaxDataModel())
    }

    // Every value is trimmed, so " Madrid " is sent as "Madrid"; the country is sent as its code,
    // not the displayed name.
    private fun createTaxDataModel(): TaxData {
        val taxDataModel = TaxData()
        val taxAddress = TaxAddress()
        taxAddress.apply {
            streetName =  streetNameEt.text.toString().trim()
            city =   cityEt.text.toString().trim()
            province =  provinceEt.text.toString().trim()
            buildingNumber =  buildingNumberEt.text.toString().trim()
            postalCode = postalCodeEt.text.toString().trim()
        }

        taxDataModel.apply {
            this.taxAddress = taxAddress
            country =   globalCountry.code
            taxId =  nifEt.text.toString().trim()
            businessName =  businessNameEt.text.toString().trim()
        }

        return taxDataModel
    }



    // Checks fields in a fixed order and disables continue at the first blank one, with
    // whitespace-only text counting as blank. For example, street "Gran Vía" and city "   " leave
    // the button disabled. The country check reads the displayed name in countryTv.
    private fun isValidInput() {
        val streetName = streetNameEt.text.toString()
        if(streetName.trim().isNotEmpty()) {
            val city = cityEt.text.toString()
            if(city.trim().isNotEmpty()) {
                val province = provinceEt.text.toString()
                if(province.trim().isNotEmpty()) {
                    val buildingNum = buildingNumberEt.text.toString()
                    if(buildingNum.trim().isNotEmpty()) {
                        val postalCode = postalCodeEt.text.toString()
                        if(postalCode.trim().isNotEmpty()) {
                            val country = countryTv.text.toString()
                            if(country.trim().isNotEmpty()) {
                                val nif = nifEt.text.toString()
                                if(nif.trim().isNotEmpty()) {
                                    val businessName = businessNameEt.text.toString()
                                    if(businessName.trim().isNotEmpty()) {
                                        continueBtn.enable()
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        continueBtn.disable()
    }

    override fun onClick(view: View?) {
        // The clicked view is compared with the synthetic view properties; other views go to the
        // base class.
        when(view) {
            continueBtn -> {
                addTaxProfile()

            }
            // The chosen country comes back in onActivityResult under Constant.RC_COUNTRY.
            countryTv -> navigateToWithResult(CountriesActivity::class.java, Constant.RC_COUNTRY)
            else -> super.onClick(view)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled result leaves the country and the form unchanged.
        if(resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                Constant.RC_COUNTRY -> {
                    // Expects a "country" extra holding a Country as JSON; the !! assertions throw
                    // if the intent, its data or the parsed country is null.
                    val result = getDataResult(data!!)
                    globalCountry = result!!.getString("country")?.let { JSONUtils.fromJson<Country>(it) }!!

                    val lang = LangUtility.getLang()

                    // Any language other than English falls back to the Spanish name, the same as
                    // Spanish itself.
                    if (lang == LanguagesSupported.SPANISH.type) {
                        findViewById<PideTaxiTextView>(R.id.countryTv).text = globalCountry.countryName_es
                    } else if (lang == LanguagesSupported.ENGLISH.type) {
                        findViewById<PideTaxiTextView>(R.id.countryTv).text = globalCountry.countryName
                    } else {
                        findViewById<PideTaxiTextView>(R.id.countryTv).text = globalCountry.countryName_es
                    }

                    // A new country invalidates any profile loaded before
                    EditTextUtils.enableAllFields(findViewById(R.id.taxDataLayout))
                    EditTextUtils.enableAllFields(findViewById(R.id.llBuildingNumPostalCode))
                    // Clearing comes after both containers are re-enabled, so the user can type
                    // again into the emptied fields.
                    TextFieldUtils.clearForm(findViewById(R.id.taxDataLayout))
                    TextFieldUtils.clearForm(findViewById(R.id.llBuildingNumPostalCode))
                }
            }
        }
    }

    override fun onBackPressed() {
        // Confirmation is asked only when some field has text. Choosing discard finishes without
        // the hideKeyboard call made on the direct path.
        if(hasData()) {
            showConfirmationDialog(
                R.string.msg_confirmation_reset_billing_data,
                R.string.msg_keep_adding,
                R.string.discard,
                object : ConfirmationDialogListener {
                    override fun onClick() {
                        finish()
                    }
                }
            )
        } else {
            hideKeyboard()
            finish()
        }
    }

    // Returns at the first field with text; the selected country is not considered, so a changed
    // country alone does not trigger the confirmation.
    private fun hasData(): Boolean {
        if(nifEt.getString().isNotEmpty()) return true
        if(businessNameEt.getString().isNotEmpty()) return true
        if(cityEt.getString().isNotEmpty()) return true
        if(streetNameEt.getString().isNotEmpty()) return true
        if(provinceEt.getString().isNotEmpty()) return true
        if(buildingNumberEt.getString().isNotEmpty()) return true
        if(postalCodeEt.getString().isNotEmpty()) return true

        return false
    }
}
