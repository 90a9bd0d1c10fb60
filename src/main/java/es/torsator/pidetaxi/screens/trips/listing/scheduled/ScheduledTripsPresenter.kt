/*
 * Connects the scheduled-trips view to ScheduledTripsRepo. Each action shows the loading
 * indicator, calls the repository with an anonymous ResultListener, and sends the outcome back to
 * the view. Every view call goes through the nullable mView, so results that arrive after the view
 * has detached are dropped.
 */
package es.torsator.pidetaxi.screens.trips.listing.scheduled

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CreateTripRequest
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Trip

class ScheduledTripsPresenter : BasePresenterImpl<ScheduledTripsContract.View, ScheduledTripsRepo>(), ScheduledTripsContract.Presenter {

    /**
     * The repository is created here rather than injected, so each presenter owns its own
     * instance.
     */
    override var repository = ScheduledTripsRepo()

    override fun getScheduledTrips(page: Int) {
        mView?.showLoading()
        repository.getScheduledTrips(page, object : ResultListener<ListBaseResponse<List<Trip>>> {
            override fun onSuccess(data: ListBaseResponse<List<Trip>>) {
                mView?.hideLoading()
                mView?.showScheduledTrips(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // The numeric error code is turned into a message. If the code is null, showError
                // receives null.
                mView?.showError(businessError.errorCode?.toInt()?.let{BusinessError.getErrorMessage(it)})
            }
        })
    }

    override fun editTrip(tripId: String, createTripRequest: CreateTripRequest) {
        mView?.showLoading()
        repository.editTrip(tripId, createTripRequest, object : ResultListener<String> {
            override fun onSuccess(data: String) {
                // On success only onEditTripSuccess is called, and hideLoading is not.
                mView?.onEditTripSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // Failures that carry a code reach onEditTripFailed first. showError then runs in
                // every case, so a failure with a code produces both callbacks.
                businessError.errorCode?.toInt()?.let { errorCode ->
                    mView?.onEditTripFailed(errorCode)
                }
                mView?.showError(businessError.errorCode?.toInt()?.let{BusinessError.getErrorMessage(it)})
            }
        })
    }
}
