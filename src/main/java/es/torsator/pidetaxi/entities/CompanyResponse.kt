/*
 * Bundles a nullable company with its area and zone configuration under fixed Gson JSON keys.
 */
package es.torsator.pidetaxi.entities

import com.google.gson.annotations.SerializedName

/**
 * Without an argument, areaConfig is AreaConfig(true, true).
 */
data class CompanyResponse(
    @SerializedName("company")
    var company: Company?,
    @SerializedName("areaConfig")
    var areaConfig: AreaConfig? = AreaConfig(true, true),
    @SerializedName("zoneConfig")
    var zoneConfig: ZoneConfig?
)
