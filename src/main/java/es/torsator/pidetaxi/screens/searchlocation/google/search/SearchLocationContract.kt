/*
 * Declares both sides of the search-location screen. The presenter takes the typed text or a
 * chosen suggestion and answers through bindSearchLocations and onAreaDataReceived. The view
 * exposes a search spinner that is separate from BaseView's general loading calls.
 */
package es.torsator.pidetaxi.screens.searchlocation.google.search

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.nexusgeographics.suggest.model.GeocoderItem
import com.nexusgeographics.suggest.model.SuggestItem

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.GeoCodeData
import es.torsator.pidetaxi.entities.Geocode

interface SearchLocationContract {
    interface View : BaseView {
        fun bindSearchLocations(predictions: List<SuggestItem>, searchGoogleLocations: Boolean)
        /**
         * geoCodeData may be null, and predictedArea is the suggestion it was resolved from, so
         * the view can pair the two.
         */
        fun onAreaDataReceived(geoCodeData: GeocoderItem?, predictedArea: SuggestItem)
        fun showSearchLoading()
        fun hideSearchLoading()
    }

    interface Presenter : BasePresenter<View> {
        fun requestLocationPredictions(context: Context, key: String, searchGoogleLocations: Boolean, input: String)
        fun getTargetGeoCode(geoCodeData: GeoCodeData): Geocode?
        fun createAddressFromGeoCode(predictedArea: SuggestItem, geoCode: GeocoderItem, latLng: LatLng): Address
        fun requestSuggestItemDetails(context: Context, predictedArea: SuggestItem)
    }
}
