package es.torsator.pidetaxi.screens.main.utils

/**
 * Booking type sent with estimates and trips: a ride now or a scheduled trip.
 */
enum class TripRequestType(val value: Int) {
    NOW(0),
    SCHEDULED(1)
}
