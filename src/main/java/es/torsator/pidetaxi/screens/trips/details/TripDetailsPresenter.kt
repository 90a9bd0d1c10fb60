/*
 * Loads a trip's details for the trip details view through TripDetailsRepo, shows the loading
 * indicator while the request runs, and reports whether a trip carries an invoice resource.
 */
package es.torsator.pidetaxi.screens.trips.details

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.TripDetails

class TripDetailsPresenter :
    BasePresenterImpl<TripDetailsContract.View, TripDetailsRepo>(),
    TripDetailsContract.Presenter {

    override lateinit var repository: TripDetailsRepo

    init {
        repository = TripDetailsRepo()
    }

    override fun getTripDetails(tripId: String) {
        mView?.showLoading()
        // Both callbacks hide the loader, but only success passes data to the view; on an error
        // the view gets no details call and no error message.
        repository.getTripDetails(tripId, object : ResultListener<TripDetails> {
            override fun onSuccess(data: TripDetails) {
                mView?.hideLoading()
                mView?.onGettingTripDetailsSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
            }
        })
    }

    override fun isInvoiceResourceFound(tripDetails: TripDetails): Boolean {
        return tripDetails.resources.any { it.resourceType == "invoice"}

    }

}
