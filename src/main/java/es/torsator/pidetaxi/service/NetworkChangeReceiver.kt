/*
 * Broadcast receiver that reads the active network from ConnectivityManager and pushes whether it
 * is connected into the shared NetworkChangeLiveData singleton, so its observers learn of
 * connectivity changes.
 */
package es.torsator.pidetaxi.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo

class NetworkChangeReceiver : BroadcastReceiver() {
    private val networkChangeLiveData: NetworkChangeLiveData by lazy { NetworkChangeLiveData.instance }

    override fun onReceive(context: Context?, intent: Intent?) {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // No active network at all counts as disconnected.
        val isConnected: Boolean = activeNetwork?.isConnected == true

        networkChangeLiveData.update(isConnected)
    }
}
