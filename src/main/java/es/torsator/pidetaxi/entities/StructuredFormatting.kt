/*
 * Holds a main and secondary text pair read from the JSON keys main_text and secondary_text.
 */
package es.torsator.pidetaxi.entities

import com.google.gson.annotations.SerializedName

data class StructuredFormatting(
        @SerializedName("main_text")
        val mainText: String,
        @SerializedName("secondary_text")
        val secondaryText: String)
