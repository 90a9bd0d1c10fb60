package es.torsator.pidetaxi.enums

/**
 * Screens shown before login, which don't listen for the logout broadcasts.
 */
object UnregisteredActivites {
    val arrayOfUnRegisteredActivities = arrayOf(
        "SplashActivity",
        "LoginActivity",
        "EmailActivity",
        "RegistrationInfoActivity",
        "RegisterActivity",
        "CountriesActivity",
        "SMSActivationActivity",
        "EmailActivationActivity",
        "ResetPasswordActivity"
    )
}
