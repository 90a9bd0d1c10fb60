/*
 * Function object that builds a LiveData Observer forwarding every emitted MapData to the tracking
 * activity's onMapLocationsChange.
 */
package es.torsator.pidetaxi.screens.tracking

import androidx.lifecycle.Observer
import es.torsator.pidetaxi.screens.location.MapData

internal class MapObserverProvider(private val activity: TrackingActivity) : () -> Observer<MapData> {
    override operator fun invoke(): Observer<MapData> = Observer { activity.onMapLocationsChange(it) }
}
