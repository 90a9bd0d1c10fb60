/*
 * Lets the locations fragment announce that it has been attached.
 */
package es.torsator.pidetaxi.screens.searchlocation.favorite.listener

interface OnLocationsFragmentAttachedListener {
    fun onLocationsFragmentAttached()
}
