/*
 * Holds two mutable Boolean flags, canBookTrip and canScheduleTrip, together as one value.
 */
package es.torsator.pidetaxi.entities

data class AreaConfig(
    var canBookTrip: Boolean,
    var canScheduleTrip: Boolean
)
