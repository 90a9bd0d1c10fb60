/*
 * Contract of the tax-profile list: the presenter loads and deletes profiles, and the view shows
 * the list, its empty state and the result of a delete.
 */
package es.torsator.pidetaxi.screens.taxprofile.listing

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.TaxData

interface TaxProfileListContract {

    interface View : BaseView {

        fun showTaxProfileList(taxProfiles: MutableList<TaxData>)

        fun onDeleteTaxProfileSuccess()

        fun showEmptyStateView()

        fun hideEmptyState()
    }

    interface Presenter {

        fun getTaxProfileList()

        fun deleteTaxProfile(taxId: String, country: String)
    }
}
