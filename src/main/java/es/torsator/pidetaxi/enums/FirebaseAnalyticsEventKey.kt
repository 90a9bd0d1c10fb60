/*
 * Each constant's key is its own name in lower case without EVENT_; for example, EVENT_GO_AGAIN
 * gives go_again.
 */
package es.torsator.pidetaxi.enums

/**
 * The analytics event names.
 */
enum class FirebaseAnalyticsEventKey(val key: String) {
    EVENT_ADDING_CREDIT_CARD("adding_credit_card"),
    EVENT_COMPANY_CALL("company_call"),
    EVENT_FAVORITE_ADD("favorite_add"),
    EVENT_GO_AGAIN("go_again"),
    EVENT_LOGIN_FAILURE("login_failure"),
    EVENT_PAYING("paying"),
    EVENT_REQUEST_INVOICE("request_invoice"),
    EVENT_TRIP_BOOKING("trip_booking"),
    EVENT_TRIP_CANCEL("trip_cancel"),
    EVENT_TRIP_NOT_CONFIRMED("trip_not_confirmed");
}
