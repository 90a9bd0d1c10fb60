/*
 * Holds one country's phone code, ISO-style code and its name in several languages, as read from
 * JSON keys.
 */
package es.torsator.pidetaxi.entities

import com.google.gson.annotations.SerializedName

/**
 * Since every parameter has a default, Kotlin generates a no-argument constructor, so Gson leaves
 * absent keys as empty strings.
 */
data class Country(
    @SerializedName( "phoneCode")
    var countryCode: String = "",

    @SerializedName( "name")
    var countryName: String = "",

    @SerializedName( "name_es")
    var countryName_es: String = "",

    @SerializedName( "name_pt")
    var countryName_pt: String = "",

    @SerializedName( "name_de")
    var countryName_de: String = "",

    @SerializedName( "name_fr")
    var countryName_fr: String = "",

    @SerializedName( "code")
    var code: String = ""

)
