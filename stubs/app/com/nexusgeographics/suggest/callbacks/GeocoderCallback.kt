// Stand-in for the Suggest SDK's geocoding callback (see Suggest.kt).
package com.nexusgeographics.suggest.callbacks

import com.nexusgeographics.suggest.model.GeocoderItem

interface GeocoderCallback {
    fun success(item: GeocoderItem?)
    fun error(error: String?)
}
