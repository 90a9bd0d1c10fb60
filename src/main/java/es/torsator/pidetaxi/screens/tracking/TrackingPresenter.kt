package es.torsator.pidetaxi.screens.tracking

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.screens.location.LocationRepo

/**
 * Tracking is driven by the trip-details and cancel presenters and by pushes, so this one makes no
 * calls of its own.
 */
class TrackingPresenter : BasePresenterImpl<TrackingContract.View, LocationRepo>(), TrackingContract.Presenter {
    override var repository = LocationRepo()
}
