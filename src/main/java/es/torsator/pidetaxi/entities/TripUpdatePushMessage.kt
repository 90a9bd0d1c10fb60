/*
 * Holds a success flag together with a trip identifier and its TripDetails.
 */
package es.torsator.pidetaxi.entities

data class TripUpdatePushMessage(
    var success: Boolean,
    var tripId: String,
    var trip: TripDetails
)
