/*
 * Carries the JSON "data" payload as a nullable T, left null when absent.
 */
package es.torsator.pidetaxi.entities

import com.google.gson.annotations.SerializedName

data class ResponseEntity<T>(
        @SerializedName("data")
        var entity: T? = null) : BaseResponse()
