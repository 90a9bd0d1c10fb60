/*
 * Gson maps the JSON keys result and areaConfig onto a nullable Company list and a nullable
 * AreaConfig.
 */
package es.torsator.pidetaxi.entities

import com.google.gson.annotations.SerializedName

data class CompaniesResponse(
    @SerializedName("result")
    var result: List<Company>?,
    @SerializedName("areaConfig")
    var areaConfig : AreaConfig?
)
