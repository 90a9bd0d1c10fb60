/*
 * Company contact data; only phone is optional, defaulting to null.
 */
package es.torsator.pidetaxi.entities

data class CompanyData(
    var phone: String?= null,
    var address: String,
    var website: String,
    var code: String
)
