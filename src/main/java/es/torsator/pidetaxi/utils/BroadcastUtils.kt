/*
 * Holds the action strings that tag broadcast intents about trip booking, cancellation, updates,
 * card setup, payments, push messages and finishing screens, so senders and receivers match on
 * identical values. Each value is a compile-time constant in the companion object, read as
 * BroadcastUtils.NAME without creating an instance. Every value shares the package-name prefix
 * followed by a distinct suffix.
 */
package es.torsator.pidetaxi.utils

class BroadcastUtils {
    companion object {
        const val INTENT_FILTER_TRIP_BOOKING_SUCCEED = "es.torsator.pidetaxi.tripBookingSucceed"
        const val INTENT_FILTER_SHOW_ERROR = "es.torsator.pidetaxi.error"
        const val INTENT_FILTER_TRIP_BOOKING_FAILED_USER_BLOCKED = "es.torsator.pidetaxi.tripBookingFailedUserBlocked"
        const val INTENT_FILTER_TRIP_BOOKING_VEHICLE_BUSY = "es.torsator.pidetaxi.tripBookingFailedVehicleBusy"
        const val INTENT_FILTER_TRIP_BOOKING_VEHICLE_DOESNT_EXIST= "es.torsator.pidetaxi.tripBookingFailedVehicleDoesntExist"
        const val INTENT_FILTER_TRIP_BOOKING_FAILED_DESTINATION_MANDATORY = "es.torsator.pidetaxi.tripBookingFailedDestinationMandatory"
        const val INTENT_FILTER_TRIP_BOOKING_FAILED = "es.torsator.pidetaxi.tripBookingFailed"
        const val INTENT_FILTER_TRIP_CANCELED = "es.torsator.pidetaxi.tripCanceled"
        const val INTENT_FILTER_TRIP_CANCELING_FAILED = "es.torsator.pidetaxi.tripCancelingFailed"
        const val INTENT_FILTER_TRIP_UPDATED = "es.torsator.pidetaxi.tripUpdated"
        const val INTENT_FILTER_TRIP_UPDATING_FAILED = "es.torsator.pidetaxi.tripUpdatingFailed"
        const val INTENT_FILTER_ADDING_CC_PAYCOMET = "es.torsator.pidetaxi.AddingCCSucceed"
        /**
         * Differs from INTENT_FILTER_ADDING_CC_FAILED only in the case of its first letter after
         * the prefix; intent action matching is case-sensitive, so a receiver registered for one
         * of them never gets the other.
         */
        const val INTENT_FILTER_ADDING_CC_PAYCOMET_FAILED = "es.torsator.pidetaxi.AddingCCFailed"
        const val INTENT_FILTER_CC_CONFIG = "es.torsator.pidetaxi.ccConfig"
        const val INTENT_FILTER_ADDING_CC_FAILED = "es.torsator.pidetaxi.addingCCFailed"
        const val INTENT_FILTER_NOTIFICATION_ERROR = "es.torsator.pidetaxi.notificationError"
        const val INTENT_FILTER_TRIP_NEEDS_TO_BE_PAID = "es.torsator.pidetaxi.tripNeedsToBePaid"
        const val INTENT_FILTER_TRIP_PUSH_MESSAGE = "es.torsator.pidetaxi.tripPushMessage"
        const val INTENT_FILTER_FINISH = "es.torsator.pidetaxi.Finish"
        const val INTENT_FILTER_FINISH_OFFLINE = "es.torsator.pidetaxi.FinishOFFLINE"
        const val INTENT_FILTER_SCHEDULED_TRIP_BOOKED_FAILED = "es.torsator.pidetaxi.tripScheduledBookedFailed"
        const val INTENT_FILTER_PAYCOMET_PAYMENT_FAILED = "es.torsator.pidetaxi.paycometPaymentFailed"
        const val INTENT_FILTER_PAYCOMET_PAYMENT= "es.torsator.pidetaxi.paycometPayment"

        /**
         * The only action here whose name lacks the INTENT_FILTER_ prefix; its value still follows
         * the same package-prefixed pattern.
         */
        const val INTENT_STOP_RADAR= "es.torsator.pidetaxi.stopRadar"
    }
}
