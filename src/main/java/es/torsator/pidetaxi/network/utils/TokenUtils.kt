package es.torsator.pidetaxi.network.utils

import es.torsator.pidetaxi.storage.LocalStorage
import java.util.Calendar

/**
 * The tokens' expiry times are kept as epoch milliseconds, worked out from the lifetimes in
 * seconds that the login answer gives.
 */
object TokenUtils {

    fun isTokenExpired(): Boolean {
        return Calendar.getInstance().timeInMillis >= LocalStorage.getTokenExpiration()
    }

    fun isRefreshTokenExpired(): Boolean {
        return Calendar.getInstance().timeInMillis >= LocalStorage.getRefreshTokenExpiration()
    }

    fun saveTokensExpiration() {
        val loginData = LocalStorage.getLoginData() ?: return
        val now = Calendar.getInstance().timeInMillis
        LocalStorage.saveTokenExpiration(now + loginData.expiresIn * 1000)
        LocalStorage.saveRefreshTokenExpiration(now + loginData.refreshExpiresIn * 1000)
    }
}
