/*
 * Gives the register screens the country list straight from CountriesUtil and keeps no copy of its
 * own.
 */
package es.torsator.pidetaxi.screens.register.countries

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.entities.Countries
import es.torsator.pidetaxi.utils.CountriesUtil

class CountriesRepo : BaseRepo() {

    /**
     * Read from res/raw/countries on every call.
     */
    fun getCountryList(): Countries = CountriesUtil.getCountriesList()
}
