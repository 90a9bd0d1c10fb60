/*
 * Names the numeric error codes the app compares results against, grouped loosely by number range:
 * card refusals, connection failures, request and auth errors in 40xx, accounts in 41xx, booking
 * and payment in 42xx, trips in 43xx, and subscribers in 6xxx and 10xxx. Each is a const val, so
 * its value is inlined where used, and changing one needs the callers recompiled.
 */
package es.torsator.pidetaxi.utils

object ErrorCode {
    /**
     * Card refusals use the low hundreds, apart from the four-digit ranges.
     */
    const val PAY_COMET_EXPIRED_CREDIT_CARD = 100
    const val PAY_COMET_INSUFFICIENT_FUNDS = 105
    const val PAY_COMET_EXPIRY_DATE_ERROR = 109

    const val SSL_HANDSHAKE_FAILED = 777
    const val CONNECTION_FAILED = 888
    const val TIMEOUT = 999
    /**
     * Zero, so an Int left at its default value compares equal to this code.
     */
    const val UNKNOWN_HOST_EXPECTION = 0

    const val INVALID_DATA = 4000
    const val TAX_PROFILE_PARAMS_REQUIRED = 4002
    const val UNAUTHENTICATED = 4001
    const val UNAUTHORIZED = 4003
    /**
     * Five digits, kept beside UNAUTHORIZED (4003) rather than inside the 41xx block.
     */
    const val UNAUTHORIZED_INACTIVE_USER = 40031
    const val RESOURCE_NOT_FOUND = 4004
    const val USER_NOT_FOUND = 4007
    const val PAYMENT_TRIP_ALREADY_ASSIGNED_TO_VOUCHER = 4006

    // USERS
    const val USER_ACCOUNT_NOT_ACTIVATED = 4104
    const val APPLICATION_NOT_FOUND = 4101
    const val APPLICATION_NOT_PUPLISHED = 4102
    const val USER_INVALID_CREDENTIALS = 4103
    const val USER_ALREADY_EXIST = 4105
    const val USER_INVALID_ACTIVATION_CODE = 4106
    const val USER_INVALID_CONFIRM_PASSWORD = 4107
    const val USER_INVALID_PASSWORD = 4108

    const val CLIENT_BLOCKED = 4201
    const val DEVICE_BLOCKED = 4200
    const val NO_CAR_COVERAGE = 4202
    const val INVALID_BOOKING_DATE = 4203
    const val INVALID_COMPANY_PAYMENT = 4204
    const val INVALID_USER_PAYMENT = 4205
    const val TRIP_SELECTED_PAYMENT_CONFLICT_WITH_PROMO = 4206
    const val INVALID_PROMO_COMPANY = 4207
    const val INVALID_PROMO_APP = 4208
    const val TRIP_INVALID_SUBSCRIBER_DATE_UPDATE = 4209
    const val INVALID_PROMO_CLIENT_CONSUMPTION = 4210

    const val PAYMENT_INVALID_VOUCHER_CODE = 4211
    const val PAYMENT_VOUCHER_CODE_USED_BEFORE = 4212
    const val PAYMENT_VOUCHER_CODE_CONFLICT_WITH_TRIP_PAYMENT = 4213
    const val TAX_INVALID_PROFILE_DATA = 4214
    const val TRIP_INVALID_SUBSCRIBER_DATA = 4215
    const val TRIP_ALREADY_PAID = 4216
    const val CREDIT_CARD_EXPIRED = 4217
    const val INSUFFICIENT_FUNDS = 4218
    const val PAYMENT_ISSUE = 4219
    const val TRIP_DESTINATION_MANDATORY = 4220
    const val SCHEDULED_TRIP_NOT_ALLOWED = 4221
    /**
     * Same value as TRIP_DESTINATION_MANDATORY (4220), so a when over both names matches whichever
     * branch comes first.
     */
    const val DESTINATION_MANDATORY = 4220
    const val NUMBER_OF_BAGS_MANDATORY = 4222
    const val NUMBER_OF_PASSENGERS_MANDATORY = 4223
    const val SIMULTANEOUS_TRIPS = 4225
    const val TRIP_VEHICLE_DOESNT_EXIST = 4226
    const val TRIP_VEHICLE_BUSY = 4227
    /**
     * 9001 lies outside every other block in this object.
     */
    const val AGENDA_FAILED_ON_CANCEL = 9001

    const val TRIP_NOT_FOUND = 4301
    const val TRIP_NOT_EDITABLE = 4302
    const val FAVORITE_PLACE_LIMIT_REACHED = 4303
    const val FAVORITE_PLACE_NAME_NOT_UNIQUE = 4304
    const val CANCEL_DENIED = 4305

    /**
     * These 41xx values are declared apart from the user block above.
     */
    const val INVALID_INSTALLED_VERSION = 4111
    const val INVALIDATION_ON_PROMO = 4110

    /**
     * 6001 is declared under SERVER below, beside INTERNAL_ERROR, not in this block.
     */
    const val SUBSCRIBER_NOT_FOUND = 6003
    const val SUBSCRIBER_ACCOUNT_NOT_FOUND = 6004
    const val SUBSCRIBER_ACCOUNT_NOT_ACTIVE = 6005
    const val TRIP_USER_BLOCKED = 6009
    const val TRIP_SCHEDULED_BOOKED_FAILED = 6002

    // SERVER
    const val INTERNAL_ERROR = 5000
    const val DISPATCHER_FAILED_TO_RESPOND = 6001

    /**
     * After 10001 these codes step by ten.
     */
    const val SUBSCRIBER_NOT_SUPPORTED = 10000
    const val SUBSCRIBER_EMAIL_ACTIVATED = 10001
    const val SUBSCRIBER_EMAIl_IS_INVALID = 10010
    const val SUBSCRIBER_ACCOUNT_ALREADY_ACTIVE = 10020
    const val SUBSCRIBER_ACCOUNT_ALREADY_LINKED = 10030
    const val SUBSCRIBER_EMAIL_TOKEN_INVALID = 10040

    const val USER_INVALID_CREDIT_CARD = 90001

    /**
     * Six digits, larger than any other code here.
     */
    const val SUBSCRIBER_PIN_INCORRECT = 111111
    const val ERROR_ADD_CREDIT_CARD = 12000
    const val PAYMENT_ALREADY_ASSIGNED_TO_TRIP = 11001
}
