/*
 * Loads one page of POIs through POIRepo. The loader is hidden before the view gets the page, the
 * empty state or an error.
 */
package es.torsator.pidetaxi.screens.poi

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.POI

class POIPresenter : BasePresenterImpl<POIContract.View, POIRepo>(), POIContract.Presenter {

    override var repository = POIRepo()

    override fun getPOI(companyId: String, page: Int) {
        mView?.showLoading()
        repository.getPOI(companyId, page, object : ResultListener<ListBaseResponse<MutableList<POI>>> {
            override fun onSuccess(data: ListBaseResponse<MutableList<POI>>) {
                mView?.hideLoading()
                // A first page without places shows the empty state instead of an empty list.
                if (page == 1 && data.result.isEmpty()) {
                    mView?.showEmptyStateView()
                } else {
                    mView?.onGettingPOISuccess(data)
                }
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // The error code, when present, is mapped to a message; with a null code showError
                // receives null.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
