/*
 * Loads and deletes the user's tax profiles through TaxProfileListRepo. Each request starts with
 * showLoading, and in either outcome hideLoading is called before the view hears the result.
 * Errors become a message looked up from the BusinessError's errorCode.
 */
package es.torsator.pidetaxi.screens.taxprofile.listing

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.TaxData

class TaxProfileListPresenter : BasePresenterImpl<TaxProfileListContract.View, TaxProfileListRepo>(),
    TaxProfileListContract.Presenter {

    override var repository = TaxProfileListRepo()

    /**
     * An empty list is shown with the empty state on top.
     */
    override fun getTaxProfileList() {
        mView?.showLoading()
        repository.getTaxProfileList(object : ResultListener<List<TaxData>> {
            override fun onSuccess(data: List<TaxData>) {
                mView?.hideLoading()
                // toMutableList hands the view its own new list, so changes the view makes leave
                // the repo's list untouched.
                mView?.showTaxProfileList(data.toMutableList())
                if (data.isEmpty()) {
                    mView?.showEmptyStateView()
                }
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // With no errorCode, showError gets null instead of a looked-up message.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }

    /**
     * The BaseResponse of a delete is not read; the view is told only that the delete succeeded,
     * and nothing here reloads the list.
     */
    override fun deleteTaxProfile(taxId: String, country: String) {
        mView?.showLoading()
        repository.deleteTaxProfile(taxId, country, object : ResultListener<BaseResponse> {
            override fun onSuccess(data: BaseResponse) {
                mView?.hideLoading()
                mView?.onDeleteTaxProfileSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
