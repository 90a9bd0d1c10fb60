// Stand-in for the Suggest SDK's suggestion callback (see Suggest.kt).
package com.nexusgeographics.suggest.callbacks

import com.nexusgeographics.suggest.model.SuggestItem

interface SuggestCallback {
    /**
     * placesCall tells whether the list came from the places search (fetchAddressInPlaces).
     */
    fun success(list: List<SuggestItem>, placesCall: Boolean)
    fun error(error: String?)
}
