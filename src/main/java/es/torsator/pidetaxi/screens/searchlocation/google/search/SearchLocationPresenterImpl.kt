/*
 * Drives the search-location screen. Each query first asks LocationUtils for the last position and
 * country, then builds a SuggestService and sends the text to fetchAddressInPlaces or to suggest,
 * depending on searchGoogleLocations. Both paths cut the results to five and update the view
 * between showSearchLoading and hideSearchLoading. A chosen suggestion is resolved through the
 * service's geocoder in requestSuggestItemDetails. getTargetGeoCode and createAddressFromGeoCode
 * only delegate to utility helpers. Every view call is a safe call, so nothing reaches the view
 * while mView is null.
 */
package es.torsator.pidetaxi.screens.searchlocation.google.search

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.nexusgeographics.suggest.SuggestService
import com.nexusgeographics.suggest.callbacks.GeocoderCallback
import com.nexusgeographics.suggest.callbacks.SuggestCallback
import com.nexusgeographics.suggest.model.GeocoderItem
import com.nexusgeographics.suggest.model.SuggestItem

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.GeoCodeData
import es.torsator.pidetaxi.entities.Geocode
import es.torsator.pidetaxi.screens.tracking.utils.AddressUtils
import es.torsator.pidetaxi.utils.LocationUtils
import es.torsator.pidetaxi.utils.PlacesUtils

class SearchLocationPresenterImpl : BasePresenterImpl<SearchLocationContract.View, SearchLocationRepo>(), SearchLocationContract.Presenter {

    override var repository: SearchLocationRepo = SearchLocationRepo()
    /**
     * This radius goes unchanged to both search calls, and because it is a public var, callers can
     * change it before a request.
     */
    var RADIUS = 60

    override fun requestLocationPredictions(context: Context, key: String, searchGoogleLocations: Boolean, input: String) {
        // Only the success or error callback of the fetch that follows hides this indicator.
        mView?.showSearchLoading()
        LocationUtils.getLastLatLng(context, object : LocationUtils.LocationCallack {
            override fun lastLatLng(position: LatLng?, countryCode: String?) {
                // A null position becomes LatLng(0.0, 0.0), so the fetch still runs with whatever
                // country code was supplied.
                fetchSuggest(context, input, position ?: LatLng(0.0, 0.0), countryCode, searchGoogleLocations)
            }

            override fun errorPermissions() {
                // Without location permission the search still runs, centred on LatLng(0.0, 0.0)
                // with a null country code.
                fetchSuggest(context, input, LatLng(0.0,0.0), null, searchGoogleLocations)
            }

            override fun showExceptionMessage() {
                // No fetch happens on this path; the view only gets the generic message.
                mView?.showError("Error")
            }
        })
    }

    private fun fetchSuggest(context: Context, input: String, position: LatLng, countryCode: String?, searchGoogleLocations: Boolean) {
        // A new service is built for each request from the resource POI categories, the country
        // code and the getype value, and it is shared by both search paths.
        val suggestService = SuggestService.Builder().poicat(context.resources.getStringArray(R.array.cercalia_poicat))
            .ctrycISO2(countryCode).getype("st").build(context)
        if(searchGoogleLocations){
            fetchSuggestPlaces(suggestService, input, position)
        }else{
            fetchSuggestCercalia(suggestService, input, position)
        }
    }

    private fun fetchSuggestPlaces(suggestService: SuggestService, input: String, position: LatLng) {
        suggestService.fetchAddressInPlaces(input, position, RADIUS, object : SuggestCallback {
            override fun success(list: List<SuggestItem>, placesCall: Boolean) {
                var places = list
                // Only the first five suggestions are shown
                if (places.size > 5)
                    // For example, 8 results are cut to indices 0..4, while 5 or fewer pass
                    // through unchanged.
                    places = places.subList(0, 5)
                // The flag given to the view is the placesCall value reported by the service, not
                // the searchGoogleLocations argument.
                mView?.bindSearchLocations(places, placesCall)
                mView?.hideSearchLoading()
            }

            override fun error(error: String?) {
                // The error text is dropped and no list is bound on failure.
                mView?.hideSearchLoading()
            }
        })
    }

    /**
     * This mirrors fetchSuggestPlaces, with the same trimming and view updates, but goes through
     * the service's suggest call.
     */
    private fun fetchSuggestCercalia(suggestService: SuggestService, input: String, position: LatLng) {
        suggestService.suggest(input, position, RADIUS, true, true, object : SuggestCallback {
            override fun success(list: List<SuggestItem>, placesCall: Boolean) {
                var places = list
                // Only the first five suggestions are shown
                if (places.size > 5)
                    places = places.subList(0, 5)
                mView?.bindSearchLocations(places, placesCall)
                mView?.hideSearchLoading()
            }

            override fun error(error: String?) {
                mView?.hideSearchLoading()
            }
        })
    }

    override fun requestSuggestItemDetails(context: Context, predictedArea: SuggestItem) {
        // This step uses BaseView's general showLoading/hideLoading pair rather than the search
        // indicator.
        mView?.showLoading()
        // This service is built without the category, country or getype settings used for
        // searching.
        val suggestService = SuggestService.Builder().build(context)
        suggestService.geocoder(predictedArea, object : GeocoderCallback {
            override fun success(item: GeocoderItem?) {
                mView?.hideLoading()
                // The item may be null, and it is passed on as is.
                mView?.onAreaDataReceived(item, predictedArea)
            }

            override fun error(error: String?) {
                // On failure, onAreaDataReceived is never called.
                mView?.hideLoading()
            }

        })
    }

    override fun getTargetGeoCode(geoCodeData: GeoCodeData): Geocode? {
        // Returns whatever PlacesUtils returns, including null.
        return PlacesUtils.getTargetGeoCodeFromGeoCodeData(geoCodeData)
    }

    override fun createAddressFromGeoCode(predictedArea: SuggestItem, geoCode: GeocoderItem, latLng: LatLng): Address {
        return AddressUtils.getAddressFromGeoCode(predictedArea, geoCode, latLng)
    }
}
