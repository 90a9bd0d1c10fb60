/*
 * Contract of the tax-profile country picker, whose presenter supplies the list of countries and
 * needs nothing from its view.
 */
package es.torsator.pidetaxi.screens.taxprofile.add.country

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.Countries

interface TaxProfileCountryContract {

    interface View : BaseView

    interface Presenter : BasePresenter<View> {

        fun getCountryList(): Countries
    }
}
