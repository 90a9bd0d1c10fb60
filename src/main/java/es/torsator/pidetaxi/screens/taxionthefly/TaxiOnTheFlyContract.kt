/*
 * Contract for taxi on the fly: the presenter fetches companies for a location and narrows
 * subscriber lists, and the view hears of the companies or of a failure.
 */
package es.torsator.pidetaxi.screens.taxionthefly

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.Location
import es.torsator.pidetaxi.entities.SubscriberDataAccount

interface TaxiOnTheFlyContract {
    interface View : BaseView {
        fun onGettingCompaniesSuccess(companies: List<Company>)
        fun onGettingCompaniesFailed()
    }

    interface Presenter : BasePresenter<View> {
        /**
         * The companies offering taxi on the fly at the pickup.
         */
        fun getCompanies(location: Location)
        /**
         * Keeps only the subscribers the stored user has an account with, as SubscriberUtils does.
         */
        fun updateSubscriberInfoList(subscriberInfoList: List<SubscriberDataAccount>?): List<SubscriberDataAccount>?
    }
}
