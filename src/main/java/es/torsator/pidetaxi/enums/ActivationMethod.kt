package es.torsator.pidetaxi.enums

/**
 * How the backend activates a new account; value is the text it sends.
 */
enum class ActivationMethod(val value: String) {
    EMAIL("email"),
    SMS("sms"),
    AUTO("auto");
}
