package es.torsator.pidetaxi.screens.location

import android.location.Address
import android.location.Geocoder

import com.google.android.gms.maps.model.LatLng

import es.torsator.pidetaxi.base.BaseRepo

import io.reactivex.Observable

/**
 * Addresses are looked up with the device geocoder, so the map needs no network calls of its own.
 * The lookup may still go to the network, so it runs off the main thread like any other request.
 */
class LocationRepo : BaseRepo() {
    fun getAddressByLatLng(geocoder: Geocoder, latLng: LatLng, success: (List<Address>) -> Unit, error: (Throwable) -> Unit) {
        loadNetwork(Observable.fromCallable { geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1) ?: listOf() }, success, error)
    }
}
