/*
 * Contract of the trip details screen: the presenter fetches a trip by id and gives a Boolean
 * check on a TripDetails, and the view receives the fetched details.
 */
package es.torsator.pidetaxi.screens.trips.details

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.TripDetails

interface TripDetailsContract {

    interface View : BaseView {

        fun onGettingTripDetailsSuccess(tripDetails: TripDetails)
    }

    interface Presenter {

        fun getTripDetails(tripId: String)

        fun isInvoiceResourceFound(tripDetails: TripDetails): Boolean
    }
}
