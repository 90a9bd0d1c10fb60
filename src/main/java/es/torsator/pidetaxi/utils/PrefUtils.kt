/*
 * Wraps two SharedPreferences stores behind static helpers: the app's default preferences and a
 * separately named store for values meant to outlive clearing. initInstance must run first,
 * because every getter and setter dereferences the stores with !! and throws while they are still
 * null. Writes go through apply, so they persist asynchronously.
 */
package es.torsator.pidetaxi.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class PrefUtils {

    companion object {
        var preferences: SharedPreferences? = null

        var nonRemovablePreferences: SharedPreferences? = null

        private var instance: PrefUtils? = null

        /**
         * Once instance is set, later calls return it without reloading the stores; only a call
         * that finds it null enters the lock and loads both.
         */
        fun initInstance(context: Context): PrefUtils {
            return instance ?: synchronized(this) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context)
                nonRemovablePreferences = context.getSharedPreferences("Non-Removable SP", 0)
                instance ?: PrefUtils().also { instance = it }
            }
        }

        fun getSavedString(key: String): String {
            // A missing key reads as an empty string, which is why the trailing !! holds.
            return preferences!!.getString(key, "")!!
        }

        fun saveString(key: String, text: String) {
            preferences!!.edit().putString(key, text).apply()
        }

        fun getNonRemovableSavedString(key: String): String {
            return nonRemovablePreferences!!.getString(key, "")!!
        }

        fun saveNonRemovableString(key: String, text: String) {
            nonRemovablePreferences!!.edit().putString(key, text).apply()
        }

        fun getSavedInt(key: String): Int {
            return preferences!!.getInt(key, 0)
        }

        fun saveInt(key: String, value: Int) {
            preferences!!.edit().putInt(key, value).apply()
        }

        fun getSavedBoolean(key: String): Boolean {
            return preferences!!.getBoolean(key, false)
        }

        fun saveBoolean(key: String, flag: Boolean) {
            preferences!!.edit().putBoolean(key, flag).apply()
        }

        fun saveLong(key: String, value: Long) {
            preferences!!.edit().putLong(key, value).apply()
        }

        fun saveArrayList(key: String, value: String) {
            preferences!!.edit().putString(key, value).apply()
        }

        /**
         * Unlike getSavedString, a missing key yields null here.
         */
        fun getSavedArrayList(key: String): String? {
            return preferences!!.getString(key, null)
        }

        fun getSavedLong(key: String): Long {
            return preferences!!.getLong(key, 0L)
        }

        /**
         * Only the default store is cleared; nonRemovablePreferences keeps its values.
         */
        fun clearAllData() {
            preferences?.edit()?.clear()?.commit();
            preferences?.edit()?.clear()?.apply();
        }
    }
}
