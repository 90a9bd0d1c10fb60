/*
 * One autocomplete prediction; SerializedName maps the JSON keys place_id and
 * structured_formatting onto camelCase fields.
 */
package es.torsator.pidetaxi.entities

import com.google.gson.annotations.SerializedName

data class PredictedArea(
    @SerializedName("place_id") var placeId: String? = null,
    var description: String? = null,
    @SerializedName("structured_formatting") var structuredFormatting: StructuredFormatting? = null
)
