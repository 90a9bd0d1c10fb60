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
        // maxResults 1, so the list holds at most one match. The lookup runs off the main thread and
        // its answer comes back on it; a failed lookup picks no address, as an empty answer does.
        repository.getAddressByLatLng(geocoder, latLng, { addressList ->
            // Passes the queried latLng, not the geocoded one, so the view keeps the exact picked
            // point.
            mView?.onAreaDataReceived(addressList, latLng)
        }, { mView?.onAreaDataReceived(listOf(), latLng) })
    }

    override fun getTargetGeoCode(geoCodeData: GeoCodeData): Geocode? {
        return PlacesUtils.getTargetGeoCodeFromGeoCodeData(geoCodeData)
    }


    override fun createAddressFromGeoCode(address: Address, latLng: LatLng): es.torsator.pidetaxi.entities.Address {
        return AddressUtils.getAddressFromGeoCode(address, latLng)
    }
}
