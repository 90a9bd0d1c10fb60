/*
 * Carries a failed request's details (code, message, cause and extra data) and maps numeric error
 * codes to string resource ids. ResponseCallback fills one in for each error and passes it to
 * onFailed. getErrorMessage returns a resource id rather than text, so callers resolve it with
 * Context.getString.
 */
package es.torsator.pidetaxi.base

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.entities.ExtraData

/**
 * Extends Exception but stores its data in its own fields, not in the Exception message or cause,
 * so getMessage and getCause stay null.
 */
class BusinessError : Exception() {

    /**
     * Nullable because ResponseCallback leaves it unset when an error body cannot be parsed.
     */
    var errorCode: Int? = null
    var errorMessage: String? = null
    var throwable: Throwable? = null
    var extraData: ExtraData? = null

    /**
     * Prints all four fields and writes null for any that are unset.
     */
    override fun toString(): String {
        return ("BusinessError[" +
                "errorCode:" + errorCode +
                ", errorMessage:" + errorMessage +
                ", throwable:" + throwable +
                ", extraData:" + extraData +
                "]")
    }

    companion object {
        /**
         * Several codes share one message: 100 and 4217 both give the expired-card text, 4206 and
         * 4213 the voucher-trip conflict, and 6004 and 10030 the linked-email message.
         */
        fun getErrorMessage(errorCode: Int) =
            when (errorCode) {
                // Any code without an entry, including the 0 that ResponseCallback uses as a
                // fallback, yields error_something_went_wrong.
                4006 -> R.string.error_trip_already_assigned_to_voucher
                4007 -> R.string.error_user_not_found
                6004 -> R.string.error_subscriber_email_is_already_linked
                6005 -> R.string.error_subscriber_user_is_expired
                777 -> R.string.error_ssl_handshake_fail
                888 -> R.string.error_connection_failed
                999 -> R.string.error_timeout
                90001 -> R.string.error_wrong_credit_card
                4002 -> R.string.error_tax_profile_params_required
                12000 -> R.string.error_add_credit_card_ptpv
                4103 -> R.string.error_invalid_credentials
                4104 -> R.string.error_account_not_activated
                4105 -> R.string.error_user_already_exist
                4106 -> R.string.error_invalid_activation_code
                100 -> R.string.error_credit_card_expired
                4217 -> R.string.error_credit_card_expired
                4211 -> R.string.error_payment_invalid_voucher_code
                4212 -> R.string.error_payment_voucher_already_used
                4206 -> R.string.error_payment_voucher_conflict_with_trip
                4213 -> R.string.error_payment_voucher_conflict_with_trip
                4214 -> R.string.error_tax_profile_already_linked
                4215 -> R.string.error_trip_invalid_subscriber_data
                4108 -> R.string.error_invalid_password
                4225 -> R.string.error_simultaneous_trips
                4304 -> R.string.error_favorite_place_name_not_unique
                4218 -> R.string.error_insufficient_funds_in_your_card
                4209 -> R.string.msg_schedule_within_promo
                10000 -> R.string.error_subscriber_not_supported
                10010 -> R.string.error_subscriber_email_is_invalid
                10020 -> R.string.error_subscriber_account_already_active
                10030 -> R.string.error_subscriber_email_is_already_linked
                10040 -> R.string.error_subscriber_email_invalid_verification_code
                111111 -> R.string.subscriber_pin_incorrect
                4111 -> R.string.error_version_need_update
                11001 -> R.string.error_payment_remove_title
                else -> R.string.error_something_went_wrong
            }
    }
}
