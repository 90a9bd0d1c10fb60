/*
 * Shared LiveData of map tracking state, reached through instance; postValue lets any thread
 * update it.
 */
package es.torsator.pidetaxi.screens.location

import androidx.lifecycle.LiveData

class MapTrackingLiveData : LiveData<MapData>() {

    companion object {
        val instance = MapTrackingLiveData()
    }

    fun update(mapData: MapData?) {
        if (mapData != null) {
            postValue(mapData)
        }
    }

    /**
     * Before any value exists this does nothing; otherwise it marks the current data canceled in
     * place and reposts it.
     */
    fun cancel() {
        if (instance.value != null) {
            instance.value?.canceled = true
            postValue(instance.value)
        }
    }

}
