package es.torsator.pidetaxi.screens.taxprofile.add

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.TaxData

interface AddTaxProfileContract {

    interface View : BaseView {

        fun onAddTaxProfileSuccess()

        /**
         * taxData is null when no profile has this NIF in this country.
         */
        fun onSearchTaxProfileSuccess(taxData: TaxData?)
    }

    interface Presenter {

        fun searchTaxProfile(nif: String, countryCode: String)

        fun addTaxProfile(taxData: TaxData)
    }
}
