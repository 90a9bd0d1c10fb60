/*
 * Stores the chosen language code and an invoicing flag in the default shared preferences, and
 * builds contexts whose resources use that language. setNewLocale saves a language and then
 * applies it, while setLocale reapplies whatever was saved. Both go through updateResources, which
 * also changes the process-wide default Locale.
 */
package es.torsator.pidetaxi.utils.language

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager

import java.util.Locale

/**
 * Keeps the selected app language in the shared preferences and applies it
 * to contexts.
 */
class LocaleManager(context: Context) {
    private val prefs: SharedPreferences

    /**
     * Returns "en" when no language has been saved yet.
     */
    fun getLanguage(): String? {
        return prefs.getString(LANGUAGE_KEY, LANGUAGE_ENGLISH)
    }

    /**
     * Applies the stored language to the given context
     */
    fun setLocale(c: Context): Context? {
        // The language is never null here, so this call returns the context built by
        // updateResources.
        return getLanguage()?.let { updateResources(c, it) }
    }

    /**
     * Persists and applies the user selected language
     */
    fun setNewLocale(c: Context, language: String): Context {
        // Saving before applying means a later setLocale call on a new context picks up this same
        // language.
        persistLanguage(language)
        return updateResources(c, language)
    }

    private fun persistLanguage(language: String?) {
        // commit() writes synchronously
        prefs.edit().putString(LANGUAGE_KEY, language).commit()
    }

    private fun updateResources(context: Context, language: String): Context {
        var mContext = context
        val locale = Locale(language)
        // This changes the default for the whole process, so formatting that relies on
        // Locale.getDefault follows the app language too.
        Locale.setDefault(locale)
        val res = mContext.resources
        val config = Configuration(res.configuration)
        // On API 17 and above the given context is left unchanged, so callers must use the
        // returned context.
        if (LangUtility.isAtLeastVersion(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            config.setLocale(locale)
            mContext = mContext.createConfigurationContext(config)
        } else {
            // Below API 17 the shared Resources object is changed in place, and the same context
            // is returned.
            config.locale = locale
            res.updateConfiguration(config, res.displayMetrics)
        }
        return mContext
    }

    companion object {
        val LANGUAGE_ENGLISH: String = "en"
        val LANGUAGE_Arabic: String = "ar"

        private val LANGUAGE_KEY = "language_key"
        private val ALT_BASE_URL = "alt_base_url"
        private val ALT_BASE_ACC_URL = "alt_base_acc_url"
        private val CAN_ISSUE_INVOICING = "canIssueInvoicing"

        fun getLocale(res: Resources): Locale {
            val config = res.configuration
            // From API 24 a configuration holds a list of locales, and the first one is the
            // primary locale.
            return if (LangUtility.isAtLeastVersion(Build.VERSION_CODES.N)) config.locales.get(0) else config.locale
        }
    }

    init {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Reads false when nothing is stored, and apply() saves the value in the background, unlike
     * the commit() used for the language.
     */
    var canIssueInvoicing: Boolean
    get() = prefs.getBoolean(CAN_ISSUE_INVOICING, false)
    set(canIssueInvoicing) {
        prefs.edit().putBoolean(CAN_ISSUE_INVOICING, canIssueInvoicing).apply()
    }
}
