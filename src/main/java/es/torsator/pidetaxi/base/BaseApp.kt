/*
 * Keeps the app's locale applied: a LocaleManager wraps the base context when it attaches, and the
 * locale is reapplied on each configuration change.
 */
package es.torsator.pidetaxi.base

import android.content.Context
import android.content.res.Configuration

import androidx.multidex.MultiDexApplication

import es.torsator.pidetaxi.utils.language.LocaleManager

open class BaseApp : MultiDexApplication() {

    companion object {
        lateinit var localeManager: LocaleManager
    }

    /**
     * Runs before onCreate, so localeManager is set here before onConfigurationChanged can use it.
     */
    override fun attachBaseContext(base: Context) {
        localeManager = LocaleManager(base)
        super.attachBaseContext(localeManager.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localeManager.setLocale(this)
    }
}
