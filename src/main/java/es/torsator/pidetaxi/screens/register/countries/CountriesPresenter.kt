/*
 * Exposes the repository's country list. The getter calls getCountryList on every read rather than
 * caching a result.
 */
package es.torsator.pidetaxi.screens.register.countries

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.entities.Countries

class CountriesPresenter : BasePresenterImpl<CountriesContract.View, CountriesRepo>(), CountriesContract.Presenter {

    override var repository = CountriesRepo()

    override val countryList: Countries
        get() = repository.getCountryList()
}
