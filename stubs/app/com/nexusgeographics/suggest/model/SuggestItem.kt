// Stand-in for the Suggest SDK's suggestion (see Suggest.kt): one row of an address search.
package com.nexusgeographics.suggest.model

data class SuggestItem(
    /** The id geocoder() looks the suggestion up by. */
    val placeId: String,
    val body: String,
    val secundaryText: String?,
    val isPoi: Boolean,
    val portalNumber: String = "",
    val street: String? = null,
    val town: String? = null,
    val city: String? = null,
    val country: String? = null
)
