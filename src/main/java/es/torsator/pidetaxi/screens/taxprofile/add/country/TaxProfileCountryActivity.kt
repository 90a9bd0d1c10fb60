/*
 * Lets the user pick a country from a searchable list and returns it to the calling screen as
 * JSON. onCreate fills the adapter from the presenter's country list, then wires the search field.
 * As the user types, the field filters a copy of that list, and when it is emptied it restores the
 * presenter's list. Tapping a row puts the country under the key "country" in the result bundle,
 * hides the keyboard and closes the screen.
 */
package es.torsator.pidetaxi.screens.taxprofile.add.country

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.Countries
import es.torsator.pidetaxi.entities.Country
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.register.countries.adapter.CountryAdapter
import es.torsator.pidetaxi.utils.JSONUtils
import es.torsator.pidetaxi.utils.extensions.hideKeyboard

import kotlinx.android.synthetic.main.activity_tax_profile_country.*

class TaxProfileCountryActivity : BaseActivity<TaxProfileCountryContract.View, TaxProfileCountryPresenter>(), TaxProfileCountryContract.View {

    override var toolbarType: ToolbarType = ToolbarType.NONE
    override var mPresenter: TaxProfileCountryPresenter = TaxProfileCountryPresenter()

    private lateinit var keyword : String
    private lateinit var linearLayoutManager : LinearLayoutManager
    private lateinit var countryAdapter: CountryAdapter

    // Returns the picked country as JSON to the calling screen
    private val onActionListener = object : OnActionListener<Country> {
        override fun onAction(data: Country, actionType: String) {

            val bundle = Bundle()
            // The caller must read the result back with the same "country" key and parse it as a
            // Country.
            bundle.putString("country", JSONUtils.toJson(data))

            setDataResult(bundle)
            this@TaxProfileCountryActivity.hideKeyboard()
            finish()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // initAdapter must run first: initSearch reads countryAdapter, which is lateinit, and
        // would throw UninitializedPropertyAccessException otherwise.
        initAdapter()
        initSearch()
    }

    private fun initSearch() {

        // The copy is taken once and never changed afterwards, so every keystroke filters the full
        // starting list rather than the previous result.
        val allCountryList = mutableListOf<Country>()
        allCountryList.addAll(countryAdapter.countryList)

        searchEt.addTextChangedListener(object: CustomTextWatcher(){
            override fun onTextChanged(text: String) {
                if(text.isNotEmpty()) {
                    keyword = text
                    // Case-insensitive prefix match on the country name
                    val filteredCountryList = allCountryList.filter { it.countryName.startsWith(keyword, true) }
                    countryAdapter.updateCountryList(filteredCountryList)
                } else
                    countryAdapter.updateCountryList(initCountryList().countries)
            }
        })

    }

    private fun initAdapter() {

        countryAdapter = CountryAdapter(countryList = initCountryList().countries,
                onActionListener = onActionListener)

        linearLayoutManager = LinearLayoutManager(this)

        countriesRv.layoutManager = linearLayoutManager
        countriesRv.adapter = countryAdapter

    }

    private fun initCountryList() : Countries {
        return mPresenter.getCountryList()
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_tax_profile_country
    }

}
