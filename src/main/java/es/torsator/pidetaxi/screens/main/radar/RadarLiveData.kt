/*
 * Holds the latest vehicle list in one shared instance. postValue allows updates from any thread,
 * and a null list is ignored.
 */
package es.torsator.pidetaxi.screens.main.radar

import androidx.lifecycle.MutableLiveData

import es.torsator.pidetaxi.entities.Vehicle

class RadarLiveData : MutableLiveData<List<Vehicle>>(){

    fun update(vehicles: List<Vehicle>?) {
        vehicles?.let {
            postValue(it)
        }
    }

    companion object{
        val instance = RadarLiveData()
    }
}
