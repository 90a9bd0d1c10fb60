/*
 * Wraps one page of results of type L with total count, page size and page number.
 */
package es.torsator.pidetaxi.entities

import com.google.gson.annotations.SerializedName

data class ListBaseResponse<L>(
    val totalCount: Int,
    val pageSize: Int,
    val pageNumber: Int,
    @SerializedName("result") val result: L,
)
