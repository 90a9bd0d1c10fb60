/*
 * Gets the device position and country through the fused location client and Geocoder, and handles
 * location permission requests and the GPS-disabled prompt. State lives in the object:
 * setCurrentCoords stores the last known latitude and longitude for getLastCoords and
 * getCurrentCountryCode, and getLastLatLng caches the first country code it resolves. Results
 * arrive through success listeners, so stored values change only after those listeners run and
 * stay 0.0 until the first non-null location.
 */
package es.torsator.pidetaxi.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import es.torsator.pidetaxi.R

object LocationUtils {
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Filled once by getLastLatLng and then reused, so later positions are not geocoded again.
     */
    private var countryCode: String? = null
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    /**
     * On a successful location task getLastLatLng calls lastLatLng, and errorPermissions when
     * neither permission is held; showExceptionMessage can come before lastLatLng when geocoding
     * throws.
     */
    interface LocationCallack {
        fun errorPermissions()

        fun lastLatLng(position: LatLng?, country: String?)

        fun showExceptionMessage()
    }

    fun checkIfHaveLocationPermission(context: Context): Boolean {
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return permission == PackageManager.PERMISSION_GRANTED
    }

    fun requestForSpecificPermission(activity: Activity) {
        // Asks for coarse and fine location together with request code 4, which the activity's
        // permission result handler receives.
        ActivityCompat.requestPermissions(activity,
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 4)
    }

    fun buildAlertMessageNoGps(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        // The dialog cannot be cancelled by back press; Yes opens the system location settings.
        builder.setMessage(activity.getString(R.string.gps_enable))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes) { dialog, which -> activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                .setNegativeButton(android.R.string.no) { dialog, which -> dialog.cancel() }
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    /**
     * Returns false and shows the enable-GPS dialog when the GPS provider is off; other providers
     * are not checked.
     */
    fun checkIfGPSEnabled(activity: Activity): Boolean {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true
        }
        buildAlertMessageNoGps(activity)
        return false
    }

    fun setCurrentCoords(context: Context) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        // Needs both fine and coarse permission; otherwise nothing is stored and the earlier
        // coordinates stay.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            fusedLocationClient?.lastLocation?.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    latitude = location.latitude
                    longitude = location.longitude
                }
            }
        }
    }

    fun getLastCoords(): Pair<Double, Double> {
        return Pair(latitude, longitude)
    }

    @SuppressLint("MissingPermission")
    fun getLastLatLng(context: Context, callback: LocationCallack) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        // Either permission is enough here, unlike setCurrentCoords which needs both.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient?.lastLocation?.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    if (null == countryCode) {
                        val gcd = Geocoder(context)
                        var addresses: List<Address> = emptyList()
                        try {
                            addresses = gcd.getFromLocation(location.latitude, location.longitude, 1) ?: emptyList()
                        } catch (e: Exception) {
                            // After reporting the error the flow goes on, and lastLatLng still
                            // gets the cached, possibly null, country code.
                            callback.showExceptionMessage()
                        }
                        if (addresses.isNotEmpty()) {
                            countryCode = addresses[0].countryCode
                        }
                    }

                    callback.lastLatLng(LatLng(location.latitude, location.longitude), countryCode)
                } else {
                    // With no last known location it reports 0.0, 0.0 and whatever country code is
                    // cached.
                    callback.lastLatLng(LatLng(0.0, 0.0), countryCode)
                }
            }
        } else {
            callback.errorPermissions()
        }
    }

    /**
     * Returns the first Address near the stored coordinates, not a code. setCurrentCoords only
     * starts an asynchronous update, so the lookup uses values stored earlier, 0.0, 0.0 on first
     * use.
     */
    fun getCurrentCountryCode(context: Context): Address? {
        val geocoder = Geocoder(context)
        var address: Address? = null
        setCurrentCoords(context)
        try {
            Log.e("LocationUtils","TEST123-Latitude - "+latitude+" &&&&&& Longitude - "+longitude)
            // Any exception, including an empty or null result, is logged and leaves the result
            // null.
            address = geocoder.getFromLocation(latitude, longitude, 5)!![0]
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return address
    }
}
