package es.torsator.pidetaxi.utils.language

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.entities.Language
import es.torsator.pidetaxi.enums.LanguagesSupported
import es.torsator.pidetaxi.storage.LocalStorage

import java.util.Locale

object LangUtility {

    //This function fetches the private field from the class, returns null if it can't be read
    fun getPrivateField(className: String, fieldName: String, ops: Any?): Any? {
        // Any failure, including a missing class or field or a receiver of the wrong type, is
        // caught here and leaves the result null. A null receiver reads a static field.
        var result: Any? = null
        try {
            val field = Class.forName(className).getDeclaredField(fieldName)
            field.isAccessible = true
            result = field.get(ops)
        } catch (t: Throwable) {
            (t as java.lang.Throwable).printStackTrace()
        }

        return result
    }

    fun resetActivityTitle(a: Activity) {
        try {
            val info = a.packageManager.getActivityInfo(a.componentName, PackageManager.GET_META_DATA)
            // A labelRes of 0 means the manifest gives no string resource label, so the current
            // title is kept.
            if (info.labelRes != 0) {
                a.setTitle(info.labelRes)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    fun getTopLevelResources(a: Activity): Resources {
        try {
            return a.packageManager.getResourcesForApplication(a.applicationInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            // Callers always get a non-null Resources; a lookup failure surfaces as an unchecked
            // crash.
            throw RuntimeException(e)
        }

    }

    fun isAtLeastVersion(version: Int): Boolean {
        return Build.VERSION.SDK_INT >= version
    }

    fun checkLocalizationForUI(context: Context): Locale {
        return Locale(getLang())
    }


    //Supported languages
    const val FRENCH = "fr"
    const val PORTUGUES = "pt"
    const val GERMAN = "de"
    const val ENGLISH = "en"
    const val SPANISH = "es"

    /*This declaration can be modified in order to support different languages, the
    * resources for that language need to be added as well.
    * */
    var arrayofSupportedLanguages = arrayOf(LanguagesSupported.SPANISH.type, LanguagesSupported.ENGLISH.type,
                                            LanguagesSupported.PORTUGUESE.type, LanguagesSupported.GERMAN.type, LanguagesSupported.FRENCH.type)

    //This function fetches language from user profile and returns the same
    fun getLang(): String {
        //We read locale information directly from LocalStorage
        val currentUser = LocalStorage.getUser()

        //If the user has no language, fall back to the stored one, then to the device language
        var lang: String? = LocalStorage.getUserLang()
        // Precedence is profile language, then the stored userLang, then the device language. Only
        // the device language is checked against the supported list.
        if (currentUser?.lang != null) {
            lang = currentUser.lang
        } else if (lang == null) {
            // If the device language isn't supported, set Spanish as the default language
            lang = Resources.getSystem().configuration.locale.language
            // For example, a device set to "it" yields "es", while a device set to "de" keeps
            // "de".
            lang = if (arrayofSupportedLanguages.contains(lang)) {
                lang
            } else {
                LanguagesSupported.SPANISH.type
            }
        }

        // Each branch assigns a non-null code, so checkLocalizationForUI always builds a Locale
        // from a real code.
        return lang!!
    }

    //Language Data for UI
    fun getLocalizedLanguage(context: Context, languages: Array<String>): ArrayList<Language> {
        val lang = ArrayList<Language>()
        for (l in languages) {
            // There is no else branch, so codes outside the five constants are skipped. The result
            // keeps input order and may be shorter than the input.
            when (l) {
                LangUtility.FRENCH -> lang.add(Language(context.getString(R.string.french), LanguagesSupported.FRENCH.type))
                LangUtility.GERMAN -> lang.add(Language(context.getString(R.string.german), LanguagesSupported.GERMAN.type))
                LangUtility.PORTUGUES -> lang.add(Language(context.getString(R.string.portuguese), LanguagesSupported.PORTUGUESE.type))
                LangUtility.ENGLISH -> lang.add(Language(context.getString(R.string.english), LanguagesSupported.ENGLISH.type))
                LangUtility.SPANISH -> lang.add(Language(context.getString(R.string.spanish), LanguagesSupported.SPANISH.type))
            }
        }
        return lang
    }
}
