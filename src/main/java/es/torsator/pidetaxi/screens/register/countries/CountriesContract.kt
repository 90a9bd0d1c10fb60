package es.torsator.pidetaxi.screens.register.countries

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.Countries

interface CountriesContract {

    interface View : BaseView

    interface Presenter {
        /**
         * A fresh list on every read: the screen's adapter changes the list it is given.
         */
        val countryList: Countries
    }
}
