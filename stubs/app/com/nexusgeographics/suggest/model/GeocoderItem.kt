// Stand-in for the Suggest SDK's geocoding result (see Suggest.kt).
package com.nexusgeographics.suggest.model

import com.google.android.gms.maps.model.LatLng

data class GeocoderItem(
    val position: LatLng,
    val location: android.location.Address?,
    val housenumber: String?
)
