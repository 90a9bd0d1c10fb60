/*
 * Map tracking state: the latest tracking push, if any, plus a cancel flag.
 */
package es.torsator.pidetaxi.screens.location

import es.torsator.pidetaxi.entities.TrackingPushMessage

data class MapData(var trackingPushMessage: TrackingPushMessage?, var canceled: Boolean) {
    constructor(canceled: Boolean) : this(null, canceled)
}
