/*
 * Drives the add-tax-profile screen. Each request goes through AddTaxProfileRepo, and its listener
 * hides the loading before it passes the result or a message to the view. Every call on mView is
 * null-safe, so nothing shows while no view is attached.
 */
package es.torsator.pidetaxi.screens.taxprofile.add

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.TaxData

class AddTaxProfilePresenter : BasePresenterImpl<AddTaxProfileContract.View, AddTaxProfileRepo>(),
    AddTaxProfileContract.Presenter {

    override var repository = AddTaxProfileRepo()

    /**
     * The view shows the loading before asking.
     */
    override fun searchTaxProfile(nif: String, countryCode: String) {
        // The entity is passed on as is, so a null from the repo reaches the view as "no profile
        // with this NIF in this country".
        repository.searchTaxProfile(nif, countryCode, object : ResultListener<TaxData?> {
            override fun onSuccess(data: TaxData?) {
                mView?.hideLoading()
                mView?.onSearchTaxProfileSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // With no errorCode, showError gets null instead of a looked-up message.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }

    override fun addTaxProfile(taxData: TaxData) {
        mView?.showLoading()
        // The saved profile returned by the repo is not read; the view only learns that adding
        // succeeded.
        repository.addTaxProfile(taxData, object : ResultListener<TaxData?> {
            override fun onSuccess(data: TaxData?) {
                mView?.hideLoading()
                mView?.onAddTaxProfileSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
