package es.torsator.pidetaxi.screens.location

import es.torsator.pidetaxi.base.BaseRepo

/**
 * Addresses are looked up with the device geocoder, so the map needs no network calls.
 */
class LocationRepo : BaseRepo()
