package es.torsator.pidetaxi.screens.location

import android.content.Context
import android.location.Address
import android.location.Geocoder

import com.google.android.gms.maps.model.LatLng

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.entities.GeoCodeData
import es.torsator.pidetaxi.entities.Geocode
import es.torsator.pidetaxi.screens.tracking.utils.AddressUtils
import es.torsator.pidetaxi.utils.PlacesUtils

class LocationPresenter : BasePresenterImpl<LocationContract.View, LocationRepo>(), LocationContract.Presenter {

    override var repository: LocationRepo = LocationRepo()


    override fun getAddressByLatLng(context: Context, latLng: LatLng) {
        mView?.hideLoading()

        val geocoder = Geocoder(context)
        // maxResults 1, so the list holds at most one match. The lookup runs on the calling
        // thread.
        val addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)

        // Passes the queried latLng, not the geocoded one, so the view keeps the exact picked
        // point.
        mView?.onAreaDataReceived(addressList ?: listOf(), latLng)
    }

    override fun getTargetGeoCode(geoCodeData: GeoCodeData): Geocode? {
        return PlacesUtils.getTargetGeoCodeFromGeoCodeData(geoCodeData)
    }


    override fun createAddressFromGeoCode(address: Address, latLng: LatLng): es.torsator.pidetaxi.entities.Address {
        return AddressUtils.getAddressFromGeoCode(address, latLng)
    }
}
