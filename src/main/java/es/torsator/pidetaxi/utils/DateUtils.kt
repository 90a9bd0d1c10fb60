/*
 * Formats epoch-millisecond timestamps for display in the user's language. Both methods switch
 * between a shorter form for today and a longer form that includes the weekday for other days.
 * They take the language from different sources: LangUtility in one method and LocalStorage in the
 * other.
 */
package es.torsator.pidetaxi.utils

import android.content.Context
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.language.LangUtility
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {

    /**
     * Convert timeStamp to DateString
     * Return string like: date / today - 15:00
     * @param timeInMillis
     * @param context
     */
    fun longToString(timeInMillis: Long, context: Context) : String {

        val locale:Locale = Locale(LangUtility.getLang())
        val calendar: Calendar = Calendar.getInstance(locale)
        calendar.timeInMillis = timeInMillis
        val date : Date = Date(timeInMillis)

        // isToday compares against the device's current date, and the formatter uses the default
        // time zone. A timestamp from today is rendered as, for example, "16/11/17 15:00" and
        // inserted into the format_date_today resource string.
        return if (android.text.format.DateUtils.isToday(timeInMillis)) {
            val sdf : SimpleDateFormat = SimpleDateFormat("d/M/yy H:mm", locale)
            String.format(context.getString(R.string.format_date_today), sdf.format(date))
        } else {
            // EEEE gives the full weekday name in the chosen locale, for example "Thursday -
            // 16/11/17 15:00".
            val sdf : SimpleDateFormat = SimpleDateFormat("EEEE - d/M/yy H:mm", locale)
            sdf.format(date)
        }
    }

    /**
     * Convert timeStamp to DateString
     * Return string like: "3:30 PM" for today, otherwise "3:30 PM  , Thursday,16 November, 2017"
     * @param timeInMillis
     * @param context
     */
    fun longToStringHourMinuteFormat(timeInMillis: Long, context: Context) : String {

        val locale:Locale = Locale(LocalStorage.getUserLang())
        val calendar: Calendar = Calendar.getInstance(locale)
        calendar.timeInMillis = timeInMillis
        val date : Date = Date(timeInMillis)

        return if (android.text.format.DateUtils.isToday(timeInMillis)) {
            // A 12-hour clock with a locale-dependent AM/PM marker, for example "3:30 PM".
            val sdf : SimpleDateFormat = SimpleDateFormat("h:mm a", locale)
            sdf.format(date)
        } else {
            val sdf : SimpleDateFormat = SimpleDateFormat("h:mm a  , EEEE,d MMMM, y",
                locale
            )
            sdf.format(date)
        }
    }
}
