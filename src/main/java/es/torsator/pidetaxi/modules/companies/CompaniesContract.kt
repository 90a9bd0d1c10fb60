package es.torsator.pidetaxi.modules.companies

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.CompanyResponse

/**
 * Looks up the company (with its area and zone config) that serves a point.
 */
interface CompaniesContract {
    interface View : BaseView {
        fun onGettingCompanySuccess(companyResponse: CompanyResponse)
    }

    interface Presenter : BasePresenter<View> {
        /**
         * companyId narrows the lookup to one company; null takes the one serving the point.
         */
        fun getCompany(latitude: Double, longitude: Double, companyId: String?)
    }
}
