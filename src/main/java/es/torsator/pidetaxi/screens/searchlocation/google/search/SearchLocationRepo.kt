/*
 * Wraps two PlacesApiManager requests: a predictions list for typed input, and the details for one
 * placeId. Each request goes to BaseRepo's loadNetwork with the caller's success and error
 * callbacks.
 */
package es.torsator.pidetaxi.screens.searchlocation.google.search

import android.content.Context
import android.location.Address

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.entities.GeoCodeData
import es.torsator.pidetaxi.entities.Predictions
import es.torsator.pidetaxi.network.manager.PlacesApiManager
import es.torsator.pidetaxi.utils.LocationUtils

class SearchLocationRepo : BaseRepo() {

    fun getAutoCompletePlaces(context: Context, key: String, input: String, success: (Predictions) -> Unit, error: (Throwable) -> Unit) {
        val currentCountryCode: Address? = LocationUtils.getCurrentCountryCode(context)
        // Fall back to Spain when no country code is known
        if (currentCountryCode?.countryCode == "")
            currentCountryCode?.countryCode = "es"
        loadNetwork(PlacesApiManager.getPlacesList(key, input, currentCountryCode), success, error)
    }

    fun getAddressDetails(key: String, placeId: String, success: (GeoCodeData) -> Unit, error: (Throwable) -> Unit) {
        // Unlike getAutoCompletePlaces, no country lookup happens here, and only key and placeId
        // reach PlacesApiManager.
        loadNetwork(PlacesApiManager.getAddressDetails(key, placeId), success, error)
    }
}
