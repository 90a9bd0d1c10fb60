/*
 * Holds the view between attachView and detachView, and returns the country list straight from
 * CountriesUtil, with no network call and no view update.
 */
package es.torsator.pidetaxi.screens.taxprofile.add.country

import es.torsator.pidetaxi.entities.Countries
import es.torsator.pidetaxi.utils.CountriesUtil

class TaxProfileCountryPresenter : TaxProfileCountryContract.Presenter {

    var mView: TaxProfileCountryContract.View? = null

    override fun attachView(view: TaxProfileCountryContract.View) {
        mView = view
    }

    override fun detachView() {
        mView = null
    }

    override fun getCountryList(): Countries = CountriesUtil.getCountriesList()
}
