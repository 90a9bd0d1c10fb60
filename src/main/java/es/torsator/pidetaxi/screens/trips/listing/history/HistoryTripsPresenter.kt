/*
 * Loads one page of trip history through HistoryTripsRepo. It shows the loading, then hides it and
 * hands the view the page, or shows a message looked up from the error's code.
 */
package es.torsator.pidetaxi.screens.trips.listing.history

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip

class HistoryTripsPresenter : BasePresenterImpl<HistoryTripsContract.View, HistoryTripsRepo>(), HistoryTripsContract.Presenter {

    override var repository = HistoryTripsRepo()

    /**
     * The page number goes to the repo unchanged; the caller decides which page to ask for.
     */
    override fun getHistoryTrips(page: Int) {
        mView?.showLoading()
        repository.getHistoryTrips(page, object : ResultListener<ListBaseResponse<List<Trip>>> {
            override fun onSuccess(data: ListBaseResponse<List<Trip>>) {
                mView?.hideLoading()
                mView?.showHistoryTrips(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
