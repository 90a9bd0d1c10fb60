/*
 * Gson fills geocode from the JSON "results" array because of the annotation.
 */
package es.torsator.pidetaxi.entities

import com.google.gson.annotations.SerializedName

data class GeoCodeData(
        @SerializedName("results")
        var geocode: List<Geocode>
)
