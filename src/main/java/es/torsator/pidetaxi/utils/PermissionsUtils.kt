/*
 * Checks the phone-state permission and requests any single permission, with request-code
 * constants for callers to match in their result handlers.
 */
package es.torsator.pidetaxi.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionsUtils {
    const val PERMISSIONS_REQUEST_READ_PHONE_STATE = 1
    const val PERMISSIONS_REQUEST_FINE_LOCATION = 2
    /**
     * DeviceUtils.getDeviceToken returns a token only when this is true.
     */
    fun isReadPhoneStateGranted(applicationContext: Context): Boolean {
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(activity: Activity, permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}
