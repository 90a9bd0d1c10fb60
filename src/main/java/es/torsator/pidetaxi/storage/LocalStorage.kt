/*
 * Persists app state as preference entries under fixed string keys, with every read and write
 * going through PrefUtils. Object values such as settings, user, login data and the temporary
 * registration user are turned into JSON with Gson on save and parsed back on load, while flags,
 * longs and plain strings are stored directly. The unpaid-trip list is held as one JSON array that
 * each add or remove reads fully, changes in memory and writes back. Token refresh edits the saved
 * login record, so getLoginData must find data before updateAccessTokenInLocalStorage can store
 * new tokens.
 */
package es.torsator.pidetaxi.storage

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.entities.RefreshTokenResponse
import es.torsator.pidetaxi.entities.TempUser
import es.torsator.pidetaxi.entities.TrackingInfo
import es.torsator.pidetaxi.entities.User
import es.torsator.pidetaxi.network.utils.TokenUtils
import es.torsator.pidetaxi.utils.PrefUtils

import java.lang.reflect.Type

import retrofit2.Response

class LocalStorage {
    companion object {

        fun saveAppSettings(appSettingsResponse: AppSettingsResponse) {
            val appSettingsResponseString: String = Gson().toJson(appSettingsResponse)
            PrefUtils.saveString("appSettings", appSettingsResponseString)
        }

        fun getAppSettingsFromStorage(): AppSettingsResponse? {
            val appSettingsString = PrefUtils.getSavedString("appSettings")
            return Gson().fromJson(appSettingsString, AppSettingsResponse::class.java)
        }

        fun saveUser(user: User?) {
            val userString: String = Gson().toJson(user)
            PrefUtils.saveString("user", userString)
        }

        fun getUser(): User? {
            val userString = PrefUtils.getSavedString("user")
            return Gson().fromJson(userString, User::class.java)
        }

        fun saveUserLang(lang: String) {
            // The language is stored as a JSON string literal, so "es" is saved as "\"es\"", and
            // getUserLang must parse it back through Gson rather than reading the raw preference.
            val langString: String = Gson().toJson(lang)
            PrefUtils.saveString("language", langString)
        }

        fun getUserLang(): String? {
            val lang = PrefUtils.getSavedString("language")
            return Gson().fromJson(lang, String::class.java)
        }

        /**
         * Each save of login data also calls TokenUtils.saveTokensExpiration, so a token refresh
         * triggers it as well.
         */
        fun saveLoginData(loginResponse: LoginResponse) {
            val loginDataString: String = Gson().toJson(loginResponse)
            PrefUtils.saveString("loginData", loginDataString)
            TokenUtils.saveTokensExpiration()
        }

        /**
         * Copies the four token fields of a refresh response onto the stored login record and
         * saves that record again. Nothing is written when the response body is null or no login
         * data is stored. Each of the four body fields must be non-null, since !! throws before
         * anything is saved otherwise.
         */
        fun updateAccessTokenInLocalStorage(refreshTokenResponse: Response<RefreshTokenResponse>) {
            val loginResponse = getLoginData()
            val response = refreshTokenResponse.body()
            response?.let {
                loginResponse?.apply {
                    accessToken = it.access_token!!
                    refreshToken = it.refresh_token!!
                    refreshExpiresIn = it.refresh_expires_in!!
                    expiresIn = it.expires_in!!
                }
            }
            if (response != null) loginResponse?.let {
                saveLoginData(it)
            }
        }

        fun getLoginData(): LoginResponse? {
            val loginDataString = PrefUtils.getSavedString("loginData")
            // An empty stored string means no login was saved, so null is returned without
            // parsing.
            if (loginDataString.isNotEmpty()) {
                return Gson().fromJson(loginDataString, LoginResponse::class.java)
            }
            return null
        }

        /**
         * The UUID goes through PrefUtils' non-removable setter and getter, unlike every other key
         * in this class.
         */
        fun saveUUID(uuid: String) {
            PrefUtils.saveNonRemovableString("uuid", uuid)
        }

        fun getDeviceUUID(): String {
            return PrefUtils.getNonRemovableSavedString("uuid")
        }

        fun saveRegisteredForFCM(isRegistered: Boolean) {
            PrefUtils.saveBoolean("fcmRegistered", isRegistered)
        }

        fun isRegisteredForFCM(): Boolean {
            return PrefUtils.getSavedBoolean("fcmRegistered")
        }

        fun saveRefreshingToken(isRefreshing: Boolean) {
            PrefUtils.saveBoolean("isRefreshingToken", isRefreshing)
        }

        fun isRefreshingToken(): Boolean {
            return PrefUtils.getSavedBoolean("isRefreshingToken")
        }

        /**
         * Expiration values are stored as raw longs, in whatever unit the caller passes.
         */
        fun saveTokenExpiration(expirationDate: Long) {
            PrefUtils.saveLong("tokenExpiration", expirationDate)
        }

        fun getTokenExpiration(): Long {
            return PrefUtils.getSavedLong("tokenExpiration")
        }

        fun saveRefreshTokenExpiration(expirationDate: Long) {
            PrefUtils.saveLong("refreshTokenExpiration", expirationDate)
        }

        fun getRefreshTokenExpiration(): Long {
            return PrefUtils.getSavedLong("refreshTokenExpiration")
        }

        fun saveTempUserForRegistration(tempUser: TempUser) {
            val tempUserString: String = Gson().toJson(tempUser)
            PrefUtils.saveString("tempUser", tempUserString)
        }

        fun getTempUserForRegistration(): TempUser? {
            val tempUserString = PrefUtils.getSavedString("tempUser")
            return Gson().fromJson(tempUserString, TempUser::class.java)
        }

        fun saveLastTripId(tripId: String) {
            PrefUtils.saveString("tripId", tripId)
        }

        fun getLastTripId(): String {
            return PrefUtils.getSavedString("tripId")
        }

        fun saveLastDriverName(driverName: String) {
            PrefUtils.saveString("driverName", driverName)
        }

        fun getLastDriverName(): String {
            return PrefUtils.getSavedString("driverName")
        }

        fun setLastTripNotRated(isNotRated: Boolean) {
            PrefUtils.saveBoolean("isLastTripNotRated", isNotRated)
        }

        fun isLastTripNotRated(): Boolean {
            return PrefUtils.getSavedBoolean("isLastTripNotRated")
        }

        fun saveLastSubscriberInfo(subscriberInfoString: String) {
            PrefUtils.saveString("subscriberInfo", subscriberInfoString)
        }

        fun getLastSubscriberInfo(): String {
            return PrefUtils.getSavedString("subscriberInfo")
        }

        /**
         * Adds the trip only if no stored trip has the same tripId, so repeating the call for one
         * trip leaves a single entry. When the trip is already present, the list is not rewritten.
         */
        fun addUnPaidTrip(tripTrackingInfo: TrackingInfo) {
            val tempList = getUnPaidTripsList()
            var contains: TrackingInfo? = null
            tempList.forEach {
                if (it.tripId == tripTrackingInfo.tripId) {
                    contains = it
                }
            }
            if (contains == null) {
                tempList.add(tripTrackingInfo)
                saveUnPaidTripsList(tempList)
            }
        }

        /**
         * Removes the entry whose tripId matches and rewrites the list. With no match, the list is
         * saved unchanged.
         */
        fun removePaidTrip(tripId: String) {
            val tempList = getUnPaidTripsList()
            var contains: TrackingInfo? = null
            tempList.forEach {
                if (it.tripId == tripId) {
                    contains = it
                }
            }
            contains?.let {
                tempList.remove(it)
            }
            saveUnPaidTripsList(tempList)
        }

        fun saveUnPaidTripsList(arrayList: ArrayList<TrackingInfo>) {
            val jsonList: String = Gson().toJson(arrayList)
            PrefUtils.saveArrayList("unpaidPayments", jsonList)
        }

        /**
         * Parses the saved JSON array with a TypeToken so Gson builds TrackingInfo elements rather
         * than generic maps. A null or empty result gives a fresh empty ArrayList, so callers can
         * always add to the returned list and save it.
         */
        fun getUnPaidTripsList(): ArrayList<TrackingInfo> {
            val savedList = PrefUtils.getSavedArrayList("unpaidPayments")
            val type: Type = object : TypeToken<ArrayList<TrackingInfo>>() {}.type
            val restoredList = Gson().fromJson<ArrayList<TrackingInfo>>(savedList, type)
            if (restoredList != null && restoredList.size > 0) {
                return restoredList
            }
            return arrayListOf()
        }

        fun clearAllData() {
            PrefUtils.clearAllData()
        }
    }
}
