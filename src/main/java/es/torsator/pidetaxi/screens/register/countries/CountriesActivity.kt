/*
 * Shows a searchable list of countries and returns the chosen one to the caller. The full list
 * comes from the presenter and fills a RecyclerView adapter. initAdapter must run before
 * initSearch, because the search copies the adapter's list as its source. Each keystroke filters
 * that copy by name prefix in the current app language, and clearing the field reloads the
 * presenter's list. Tapping a country serialises it to JSON, sets it as the result and closes the
 * screen.
 */
package es.torsator.pidetaxi.screens.register.countries

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.Countries
import es.torsator.pidetaxi.entities.Country
import es.torsator.pidetaxi.enums.LanguagesSupported
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.register.countries.adapter.CountryAdapter
import es.torsator.pidetaxi.utils.JSONUtils
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.language.LangUtility
import kotlinx.android.synthetic.main.activity_countries.*

class CountriesActivity : BaseActivity<CountriesContract.View, CountriesPresenter>() {
    // Set only when the search text is non-empty, and read inside the filter lambdas.
    private lateinit var keyword: String
    private lateinit var countryAdapter: CountryAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    override var mPresenter: CountriesPresenter = CountriesPresenter()
    override var toolbarType: ToolbarType = ToolbarType.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAdapter()
        initSearch()
    }

    private fun initSearch() {
        // Snapshot of the adapter's starting list, so filtering always works on the full set
        // rather than on a previous result.
        val allCountryList = mutableListOf<Country>()
        allCountryList.addAll(countryAdapter.countryList)
        searchEt.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                if (text.isNotEmpty()) {
                    keyword = text
                    // The name field matched depends on the language: for Spanish, typing "es"
                    // matches entries whose countryName_es begins with "Es" or "ES", because case
                    // is ignored. Any language outside the five listed falls back to countryName.
                    val countryList = when (LangUtility.getLang()) {
                        LanguagesSupported.SPANISH.type -> allCountryList.filter {
                            it.countryName_es.startsWith(
                                keyword,
                                true
                            )
                        }
                        LanguagesSupported.ENGLISH.type -> allCountryList.filter {
                            it.countryName.startsWith(
                                keyword,
                                true
                            )
                        }

                        LanguagesSupported.PORTUGUESE.type -> allCountryList.filter {
                            it.countryName_pt.startsWith(
                                keyword,
                                true
                            )
                        }
                        LanguagesSupported.FRENCH.type -> allCountryList.filter {
                            it.countryName_fr.startsWith(
                                keyword,
                                true
                            )
                        }

                        LanguagesSupported.GERMAN.type -> allCountryList.filter {
                            it.countryName_de.startsWith(
                                keyword,
                                true
                            )
                        }

                        else -> allCountryList.filter { it.countryName.startsWith(keyword, true) }
                    }

                    countryAdapter.updateCountryList(countryList)
                } else {
                    // An empty field restores the list by asking the presenter again instead of
                    // using the snapshot.
                    val countryList = initCountryList().countries
                    countryAdapter.updateCountryList(countryList)

                }

            }
        })
    }

    private fun initAdapter() {
        val countries = initCountryList()
        val countriesList = countries.countries
        // The listener passed here is the property declared below, which is initialised when the
        // activity is constructed, before onCreate runs.
        countryAdapter = CountryAdapter(countriesList, onActionListener)

        linearLayoutManager = LinearLayoutManager(this)
        countriesRv.layoutManager = linearLayoutManager
        countriesRv.adapter = countryAdapter
    }

    // Each call reads the presenter's countryList, both at start and whenever the search is
    // cleared.
    private fun initCountryList(): Countries {
        return mPresenter.countryList
    }

    // Builds the result the caller reads: the chosen country as a JSON string under the key
    // "country".
    private val onActionListener = object : OnActionListener<Country> {
        override fun onAction(
            data: Country,
            actionType: String
        ) {
            val bundle = Bundle()
            val countryStr = JSONUtils.toJson(data)
            bundle.putString(
                "country",
                countryStr
            )
            setDataResult(bundle)
            // Hides the keyboard from the search field before the screen closes.
            this@CountriesActivity.hideKeyboard()
            finish()
        }
    }

    override fun getContentLayout(): Int = R.layout.activity_countries

}
