/*
 * Lists the server's numeric trip states and turns a raw status number into a string resource. One
 * table serves list rows and another serves notification bodies. The numbers rise as a trip moves
 * on, which lets TripUtils.updateCancelButton compare against TAXI_ARRIVED with a greater-than
 * test.
 */
package es.torsator.pidetaxi.screens.trips.utils

import es.torsator.pidetaxi.R

/**
 * The status property is a var, so the numbers used for matching can be changed at runtime.
 */
enum class TripStatus(var status: Int) {
    INTEGRATIONERROR(-2),
    PENDING(0),
    BOOKED(50),
    SEARCHING_FOR_TAXI(100),
    TAXI_SENT(200),
    TAXI_ON_WAY(300),
    TAXI_ARRIVED(400),
    CLIENT_DID_NOT_SHOW_UP(500),
    ON_BOARD(600),
    CANCELING(900),
    FINALIZED(955),
    CANCELED(956),
    DISPATCHER_CANCELED(960);

    companion object {
        /**
         * Unknown codes fall to trip_status_undefined. CANCELING (900) has no branch here, so 900
         * also shows as undefined.
         */
        fun getStringResValue(status: Int): Int {
            return when (status) {
                PENDING.status -> R.string.trip_status_pending
                BOOKED.status -> R.string.trip_status_booked
                SEARCHING_FOR_TAXI.status -> R.string.trip_status_searching
                TAXI_SENT.status -> R.string.trip_status_sent
                TAXI_ON_WAY.status -> R.string.trip_status_on_way
                TAXI_ARRIVED.status -> R.string.trip_status_arrived
                CLIENT_DID_NOT_SHOW_UP.status -> R.string.trip_status_client_did_not_show_up
                ON_BOARD.status -> R.string.trip_status_on_board
                FINALIZED.status -> R.string.trip_status_finalized
                // Both cancel variants and the integration error (-2) show the same cancelled
                // text.
                CANCELED.status,
                DISPATCHER_CANCELED.status,
                INTEGRATIONERROR.status -> R.string.trip_status_canceled
                else -> R.string.trip_status_undefined
            }
        }

        /**
         * This differs from getStringResValue: SEARCHING_FOR_TAXI (100) maps to the
         * booked-successfully body, and TAXI_SENT (200) and CANCELING (900) both fall to
         * undefined.
         */
        fun getNotificationBodyStringResValue(status: Int): Int {
            return when (status) {
                PENDING.status -> R.string.trip_status_pending
                BOOKED.status -> R.string.trip_status_booked
                SEARCHING_FOR_TAXI.status -> R.string.notification_booked_successfully_body
                TAXI_ON_WAY.status -> R.string.notification_taxi_on_the_way_body
                TAXI_ARRIVED.status -> R.string.notification_taxi_arrived_body
                CLIENT_DID_NOT_SHOW_UP.status -> R.string.trip_status_client_did_not_show_up
                ON_BOARD.status -> R.string.trip_status_on_board
                FINALIZED.status -> R.string.trip_status_finalized
                CANCELED.status,
                DISPATCHER_CANCELED.status,
                INTEGRATIONERROR.status -> R.string.trip_status_canceled
                else -> R.string.trip_status_undefined
            }
        }
    }
}
