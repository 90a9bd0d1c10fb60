/*
 * Pairs a resource type and id with its RelationData, mapping snake_case JSON keys to camelCase
 * through @SerializedName.
 */
package es.torsator.pidetaxi.entities

import com.google.gson.annotations.SerializedName

data class Resource(
        @SerializedName("resource_type")
        val resourceType: String,
        @SerializedName("resource_id")
        val resourceId: String,
        @SerializedName("relation_data")
        val relationData: RelationData)
