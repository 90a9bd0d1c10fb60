/*
 * Loads one page of in-progress trips through InProgressTripsRepo. It shows the loading first and
 * hides it before the view gets the page, or a message looked up from the BusinessError's code.
 */
package es.torsator.pidetaxi.screens.trips.listing.inprogress

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip

class InProgressTripsPresenter : BasePresenterImpl<InProgressTripsContract.View, InProgressTripsRepo>(), InProgressTripsContract.Presenter {

    override var repository = InProgressTripsRepo()

    override fun getInProgressTrips(page: Int) {
        mView?.showLoading()
        repository.getInProgressTrips(page, object : ResultListener<ListBaseResponse<List<Trip>>> {
            override fun onSuccess(data: ListBaseResponse<List<Trip>>) {
                mView?.hideLoading()
                // The page goes to the view whole, paging data included, not just its trips; a
                // null errorCode below reaches showError as a null message.
                mView?.showInProgressTrips(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
