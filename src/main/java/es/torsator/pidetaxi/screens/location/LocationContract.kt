/*
 * Declares both sides of reverse geocoding. The presenter turns a LatLng into platform Address
 * results, which come back through onAreaDataReceived, and converts one of them into the app's own
 * Address entity.
 */
package es.torsator.pidetaxi.screens.location

import android.content.Context
import android.location.Address

import com.google.android.gms.maps.model.LatLng

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.GeoCodeData
import es.torsator.pidetaxi.entities.Geocode

interface LocationContract {

    interface View : BaseView {
        fun onAreaDataReceived(addressList: List<Address>, position: LatLng)
        fun onAreaDataReceived(address: Address, latLng: LatLng)
    }

    interface Presenter : BasePresenter<View> {
        fun getAddressByLatLng(context: Context, latLng: LatLng)
        /**
         * The result is nullable, so callers must handle the case where no Geocode matches.
         */
        fun getTargetGeoCode(geoCodeData: GeoCodeData) : Geocode?
        fun createAddressFromGeoCode(address: Address, latLng: LatLng): es.torsator.pidetaxi.entities.Address
    }
}
