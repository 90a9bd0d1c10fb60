/*
 * Gathers shared keys and codes that screens use: extra and bundle keys, action identifiers,
 * stored-setting keys, card-number prefixes, integer request and result codes, list item types, a
 * date pattern and time spans in milliseconds. Every member is a compile-time constant on a single
 * object, so its value is inlined wherever it is used. String keys must match exactly, including
 * case, between the code that writes a value and the code that reads it.
 */
package es.torsator.pidetaxi.utils

object Constant {


    const val PERCENTAGE = "percentage"
    const val FIXED = "fixed"

    /**
     * These are leading-digit strings. The three two-digit values all start with "3", so telling
     * them apart needs the first two digits, while the other three are a single digit long.
     */
    const val PREFIX_DISCOVER = "6"
    const val PREFIX_MASTER_CARD = "5"
    const val PREFIX_VISA = "4"
    const val PREFIX_AMERICAN_EXPRESS_1 = "37"
    const val PREFIX_AMERICAN_EXPRESS_2 = "34"
    const val PREFIX_JBC = "35"

    const val TAXI_ON_THE_FLY = "taxiOnTheFlyActivity"
    const val USER_PAYMENTS_SCREEN = "userPaymentsActivity"

    const val COMING_FROM_SCREEN = "comingFromScreen"

    const val SUBSCRIBER_NAME = "subscriberName"
    const val SUBSCRIBER_USER_ID = "subscriberUserId"
    const val SUBSCRIBER_ID = "subscriberId"

    const val PAYMENT_LAST_THREE_NUMBERS= "paymentLastThreeNumbers"
    const val CARD_BRAND = "cardBrand"
    const val PAYMENT_ID = "paymentId"
    const val BOOKING_TYPE = "bookingType"
    const val COMPANY_NAME = "companyName"
    const val PAYMENT_METHOD = "paymentMethod"
    const val FINAL_PRICE = "finalPrice"
    const val ORIGINAL_PRICE = "originalPrice"


    const val RESET_PASSWORD_SCREEN = "resetPasswordScreen"

    /**START TOKEN CHECKING CONSTANT**/
    const val IS_REFRESHING_TOKEN = "isRefreshingToken"
    const val REFRESH_TOKEN_EXPIRATION ="refreshTokenExpiration"
    const val TOKEN_EXPIRATION = "tokenExpiration"
    /**END TOKEN CHECKING CONSTANT**/

    const val TEMP_USER = "tempUser"
    const val APP_SETTINGS = "appSettings"
    const val FCM_REGISTERED = "fcmRegistered"

    /**START CREDIT / DEBIT CARDS**/
    const val ENCRYPTED_CC_CONFIG_MESSAGE = "encryptedConfigMsg"
    /**END CREDIT / DEBIT CARDS**/

    /**ACTION CONSTANTS**/
    const val ACTION_DETAILS = "actionDetails"
    const val ACTION_REQUEST_INVOICE = "actionRequestInvoice"
    const val ACTION_REQUEST_PORTUGAL_INVOICE = "actionRequestPortugalInvoice"
    const val ACTION_MORE_INFO = "actionMoreInfo"
    const val ACTION_CANCEL = "actionCancel"
    const val ACTION_TRACK = "actionTrack"
    const val ACTION_CREATE_FAVORITE = "actionCreateFavorite"
    const val ACTION_UPDATE_FAVORITE = "actionUpdateFavorite"
    const val ACTION_DELETE = "actionDelete"
    const val ACTION_EDIT = "actionEdit"
    const val ACTION_SHOW = "actionShow"
    const val ACTION_ADD = "actionAdd"
    const val ACTION_PAY = "actionPay"
    const val ACTION_FAVORITE_SELECTED = "actionFavoriteSelected"
    const val APP_NAME = "PideTaxi"
    const val PERCENT = "%"
    const val DASH = "-"
    const val N_A = ""
    /**
     * 60 × 5 × 1000 = 300000 ms, computed as an Int well within range and then widened to Long.
     */
    const val FIVE_MINUTES_IN_MILLISECONDS = (60 * 5 * 1000).toLong()
    /**
     * 30 × 1000 = 30000 ms.
     */
    const val THIRTY_SECONDS_IN_MILLISECONDS = (30 * 1000).toLong()
    /**
     * 59 × 1000 = 59000 ms.
     */
    const val FIFTY_NINE_SECONDS_IN_MILLISECONDS = (59 * 1000).toLong()
    /**
     * Starts from a Long literal: 60 × 60 × 24 × 30 × 1000 = 2592000000, which is above the Int
     * maximum of 2147483647 and would overflow if every factor were an Int.
     */
    const val THIRTY_DAYS_IN_MILLISECONDS = 60L * 60 * 24 * 30 * 1000
    const val SEND_VERIFY_METHOD = "sendVerifyMethod"
    const val EMAIL_ACTIVATION = "emailActivation"
    const val SMS_ACTIVATION = "smsActivation"
    /**
     * The RC_ codes 1 through 8 are all distinct from one another and from the 1011 and 1012 codes
     * below, so no two can be confused when compared.
     */
    const val RC_COUNTRY = 1
    const val RC_INVOICE = 2
    const val RC_PICKUP_ADDRESS = 3
    const val RC_DESTINATION_ADDRESS = 4
    const val RC_SECURE_PAYMENT = 5
    const val RC_SIGN_IN = 6
    const val RC_SUBSCRIBER_CONFIG = 7
    const val RC_PORTUGAL_INVOICE = 8
    const val PAYMENT_METHOD_ADDED_SUCCESSFULLY = 1011
    const val REGISTERATION_CYCLE_ENDED = 1012
    /**
     * Uses java.text.SimpleDateFormat letters: day, full month name, four-digit year, three
     * spaces, then the 24-hour hour and minutes, for example "16 November 2017   15:30".
     */
    const val DATE_FORMAT = "dd MMMM yyyy   HH:mm"
    const val DEVICE_TYPE_ANDROID = "android"

    /**
     * Two distinct integer codes for item types, 0 and 1.
     */
    const val ITEM_TYPE_PREDICTED_AREA = 0
    const val ITEM_TYPE_OTHER_VIEW = 1

    const val REGISTER_REQUEST = "registerRequest"

    const val SUBSCRIBER_CONFIG = "subscriberConfig"
    const val SUBSCRIBER_ACCOUNT = "subscriberAccount"
    const val SUBSCRIBER_INFO = "subscriberInfo"
    const val PICK_UP_SCREEN = "pickUpScreen"
    const val TRACKING_PUSH_MESSAGE = "trackingPushMessage"

    /**BUNDLE CONSTANTS**/
    const val BUNDLE = "bundle"
    const val IS_GOOGLE_POPULAR_PLACE = "isPopularPlace"
    const val PREDICTED_AREA = "predictedArea"
    const val ARG_COMPANY = "company"
    const val LOCATION_FOR_POI = "locationForPOI"
    const val LAST_LOCATION = "lastLocation"
    const val ADDRESS = "address"
    const val ARG_PICKUP_ADDRESS = "pickupAddress"
    const val ARG_DESTINATION_ADDRESS = "destinationAddress"
    const val ARG_COMPANY_ID = "companyId"
    const val ARG_PROMO = "promo"
    const val ARG_VOUCHER = "voucher"
    const val LANGUAGE = "language"
    const val ACTIVATION_METHOD = "activationMethod"
    const val SUBSCRIBER_DATA = "subscriberData"
    const val UNPAID_PAYMENTS = "unpaidPayments"
    const val LOGIN_DATA = "loginData"
    const val SUBSCRIBER_EMAIL = "subscriberEmail"
    const val DISCOUNT_TYPE = "discountType"
    const val DISCOUNT_VALUE = "discountValue"

    const val PAY_PAL_EMAIL = "payPalEmail"
    const val CURRENCY_SYMBOL = "currencySymbol"
    const val CURRENCY_ISO = "currencyIso"

    const val TRIP_DETAILS = "tripDetails"
    const val CITY = "city"
    const val COUNTRY = "country"
    const val USER = "user"
    const val IS_LAST_TRIP_NOT_RATED = "isLastTripNotRated"
    /**
     * A string, not a number, so it is compared against text values.
     */
    const val ZERO = "0"
    const val SECURE_PAYMENT_URL = "securePaymentUrl"
    const val SECURE_PAYMENT_SUCCESS = "securePaymentSuccess"
    const val TRIP_ID = "tripId"
    const val LOCATION = "location"
    /**
     * The key values differ in style: latitude is spelled out, but LONG is just "long", so callers
     * must use these constants rather than guessing the key.
     */
    const val LAT = "latitude"
    const val LONG = "long"
    const val TRIP_TYPE = "tripType"
    const val DRIVER_NAME = "driverName"
    const val LOCATION_NAME = "locationName"
    const val TRIP_STATUS = "tripStatus"
    const val TAX_DATA = "taxData"

    const val UUID = "uuid"
    const val EMAIL = "email"
}
