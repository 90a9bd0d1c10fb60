/*
 * Callback that receives a new latitude and longitude pair.
 */
package es.torsator.pidetaxi.utils.location

interface LocationChangeListener {
    fun onLocationChange(latitude: Double, longitude: Double)
}
