/*
 * Asks the repo for the company serving a point, with loading shown until the answer comes. It
 * then passes the company, or a mapped error message, to the view.
 */
package es.torsator.pidetaxi.modules.companies

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CompanyResponse

class CompaniesPresenter : BasePresenterImpl<CompaniesContract.View, CompaniesRepo>(), CompaniesContract.Presenter {

    override var repository = CompaniesRepo()

    override fun getCompany(latitude: Double, longitude: Double, companyId: String?) {
        mView?.showLoading()
        // companyId is passed through unchanged, null included.
        repository.getCompany(latitude, longitude, companyId, object : ResultListener<CompanyResponse> {
            override fun onSuccess(data: CompanyResponse) {
                mView?.hideLoading()
                mView?.onGettingCompanySuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // With no errorCode, showError receives null.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
