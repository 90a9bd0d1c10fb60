/*
 * Identifies the app build and the device, with its push token, for push registration.
 */
package es.torsator.pidetaxi.entities

class RegisterFCMRequest {
    var applicationName: String? = null
    var applicationVersion: String? = null
    var deviceToken: String? = null
    var deviceType: String? = null
    var deviceName: String? = null
}
