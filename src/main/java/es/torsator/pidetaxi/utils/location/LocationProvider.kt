/*
 * Wraps the fused location provider and forwards position fixes to a LocationChangeListener. The
 * constructor builds the request and callback once, so start and stop only register and unregister
 * that same callback. A flag makes repeated start or stop calls do nothing, so the callback is
 * never registered twice.
 */
package es.torsator.pidetaxi.utils.location

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

/**
 * The activity is used both for the permission checks and for getting the settings and fused
 * location clients.
 */
class LocationProvider(private val activity: Activity, val locationChangeListener: LocationChangeListener) {

    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mLocationCallback: LocationCallback

    /**
     * Set only by start and cleared only by stop. Without it, calling start twice would register
     * the same callback twice.
     */
    private var isReceivingLocationUpdates = false

    init {
        buildLocationRequest()
    }

    /**
     * Builds a LocationRequest
     * */
    private fun buildLocationRequest() {

        // Update interval
        val UPDATE_INTERVAL = 10000L

        // Fastest update interval
        val FASTEST_INTERVAL = 2000L

        // Accuracy and priority
        mLocationRequest = LocationRequest()
            .apply {
                // The intervals are in milliseconds, so updates are wanted about every 10 s but
                // accepted as often as every 2 s.
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                interval = UPDATE_INTERVAL
                fastestInterval = FASTEST_INTERVAL
            }

        // Location request
        val builder = LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest)
        val mSettingsClient = LocationServices.getSettingsClient(activity)
        // Asks the settings client to check the device location settings against this request.
        mSettingsClient.checkLocationSettings(builder.build())

        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the most recent location in the result is forwarded, even when a batch
                // holds several fixes.
                val latitude = result.lastLocation.latitude
                val longitude = result.lastLocation.longitude
                // A fix is dropped if either coordinate is exactly 0.0. For example, (40.4, 0.0)
                // never reaches the listener.
                if (latitude != 0.0 && longitude != 0.0) {
                    locationChangeListener.onLocationChange(latitude, longitude)
                }
            }
        }
    }

    fun start() {
        // Both permissions must already be granted. Otherwise start returns without registering
        // and without asking for them.
        if (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (!isReceivingLocationUpdates) {
                // Updates are delivered on the looper of the thread that calls start.
                LocationServices.getFusedLocationProviderClient(activity)
                    .requestLocationUpdates(
                        mLocationRequest,
                        mLocationCallback, Looper.myLooper()
                    )
                // The flag is set once the request is sent, not when it completes.
                isReceivingLocationUpdates = true
            }
        }
    }

    fun stop() {
        // Calling stop before start, or calling it twice, does nothing.
        if (isReceivingLocationUpdates) {
            LocationServices.getFusedLocationProviderClient(activity)
                .removeLocationUpdates(mLocationCallback)
            isReceivingLocationUpdates = false
        }
    }
}
