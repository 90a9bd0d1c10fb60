/*
 * Process-wide LiveData of connectivity state; update posts the flag so any thread can publish it.
 */
package es.torsator.pidetaxi.service

import androidx.lifecycle.LiveData

class NetworkChangeLiveData : LiveData<Boolean>() {

    companion object {
        val instance = NetworkChangeLiveData()
    }

    @Synchronized
    fun update(isConnected: Boolean) {
        postValue(isConnected)
    }
}
