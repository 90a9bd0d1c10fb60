/*
 * Callbacks for a map location picker; empty defaults let implementers override only the events
 * they need.
 */
package es.torsator.pidetaxi.screens.location

import com.google.android.gms.maps.GoogleMap

import es.torsator.pidetaxi.entities.Address

interface LocationCommunicator {
    fun onMapReady(map: GoogleMap) {}
    fun onLocationPicked(address: Address) {}
    fun onCancelOnMapClick() {}
}
