/*
 * Reads device details: the instance-id token, only when phone-state permission is granted, and
 * the installed version name, each falling back to an empty string.
 */
package es.torsator.pidetaxi.utils

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

object DeviceUtils {

    fun getDeviceToken(
        applicationContext: Context,
        task: Task<InstanceIdResult>
    ): String {
        // task.result is read at once, so the task must already be complete.
        if (PermissionsUtils.isReadPhoneStateGranted(applicationContext)) return arrayOf("").apply {
            this[0] = task.result!!.token
        }[0]

        return ""
    }

    fun getAppVersion(applicationContext: Context): String {
        val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        return packageInfo.versionName ?: ""
    }
}
