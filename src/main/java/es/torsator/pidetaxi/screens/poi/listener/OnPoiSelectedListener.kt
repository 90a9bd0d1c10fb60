package es.torsator.pidetaxi.screens.poi.listener

import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.POI

/**
 * Receives the chosen point of interest with its geocoded address.
 */
interface OnPoiSelectedListener {
    fun onPoiSelected(address: Address, poi: POI)
}
