/*
 * Each value is its constant's name in lower case; for example, GO_AGAIN_CLICKED gives
 * go_again_clicked. The values name either a click or an outcome, such as LOG_IN_FAILED.
 * ADDING_CREDIT_CARD has the same text as the event key EVENT_ADDING_CREDIT_CARD.
 */
package es.torsator.pidetaxi.enums

/**
 * What the user did, logged as the method of an analytics event.
 */
enum class FirebaseAnalyticsMethodValue(val value: String) {
    ADDING_CREDIT_CARD("adding_credit_card"),
    CANCEL_BOOKED_TRIP_BUTTON_CLICKED("cancel_booked_trip_button_clicked"),
    CONFIRM_PICKUP_COMPANY_CALL_BUTTON_CLICKED("confirm_pickup_company_call_button_clicked"),
    /**
     * Unlike the other button values, its text ends in _button, not _clicked.
     */
    DIDNT_CONFIRM_TRIP_BUTTON("didnt_confirm_trip_button"),
    FAVORITE_CLICKED("favorite_clicked"),
    GO_AGAIN_CLICKED("go_again_clicked"),
    LOG_IN_CLICKED("log_in_clicked"),
    LOG_IN_FAILED("log_in_failed"),
    NEW_USER_LOGIN("new_user_login"),
    PAY_CLICKED("pay_clicked"),
    REQUEST_INVOICE_CLICKED("request_invoice_clicked"),
    RIDE_NOW_CLICKED("ride_now_clicked"),
    SCHEDULE_TRIP_CLICKED("schedule_trip_clicked"),
    TAXI_ON_THE_FLY_TRIP_CLICKED("taxi_on_the_fly_trip_clicked"),
    TRACKING_COMPANY_CALL_BUTTON_CLICKED("tracking_company_call_button_clicked"),
    TRIP_DETAILS_COMPANY_CALL_BUTTON_CLICKED("trip_details_company_call_button_clicked");
}
