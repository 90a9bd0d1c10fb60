/*
 * A single callback with no arguments, implemented by the POI fragment's host.
 */
package es.torsator.pidetaxi.screens.poi.listener

interface OnPOIFragmentAttachedListener {
    fun onPOIFragmentAttached()
}
