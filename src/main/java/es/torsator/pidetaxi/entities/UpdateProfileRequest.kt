/*
 * The editable profile fields: names, language and phone, with no e-mail or password.
 */
package es.torsator.pidetaxi.entities

class UpdateProfileRequest {
    var firstName: String? = null
    var lastName: String? = null
    var lang: String? = null
    var countryCode: String? = null
    var mobileNumber: String? = null
}
