/*
 * Produces a context whose resources resolve text for a given locale, choosing the API by platform
 * level. On API 24+ it also sets the process-wide default locale list and creates a configuration
 * context. On API 21–23 it only creates the configuration context, and below that it updates the
 * existing resources in place.
 */
package es.torsator.pidetaxi.utils

import android.content.Context
import android.os.Build
import android.os.LocaleList
import java.util.Locale

class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {

    companion object {
        fun wrap(context: Context, newLocale: Locale): ContextWrapper {
            var context = context
            val res = context.resources
            val configuration = res.configuration
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                    configuration.setLocale(newLocale)

                    val localeList = LocaleList(newLocale)
                    // This changes the default for the whole process, not only this context.
                    LocaleList.setDefault(localeList)
                    configuration.setLocales(localeList)

                    context = context.createConfigurationContext(configuration)

                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                    configuration.setLocale(newLocale)

                    context = context.createConfigurationContext(configuration)

                }
                else -> {
                    // No new context is created here, so the base resources are changed directly.
                    configuration.locale = newLocale
                    res.updateConfiguration(configuration, res.displayMetrics)

                }
            }

            return ContextWrapper(context)
        }
    }

}
