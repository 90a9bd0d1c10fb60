package es.torsator.pidetaxi.entities

/**
 * A trip's progress as the tripStatusUpdated push carries it.
 */
class TrackingPushMessage {
    var tripId: String? = null
    var trackingInfo: TrackingInfo? = null
}
