/*
 * Reads raw resources as UTF-8 text and converts between JSON strings and objects with Gson,
 * creating a new Gson instance for each call.
 */
package es.torsator.pidetaxi.utils

import android.content.Context
import com.google.gson.Gson
import java.io.IOException
import java.nio.charset.Charset

object JSONUtils {

    fun loadJSONFromAsset(context: Context, resourse: Int): String? {
        var json: String? = null
        try {
            val inputStream = context.resources.openRawResource(resourse)
            // available() sets the buffer size for a single read() call; an IOException yields
            // null instead of text.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            val charset = Charset.forName("UTF-8")
            json = String(buffer, charset)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }

    // The reified type decides the target class
    inline fun <reified T> fromJson(jsonString: String): T {
        // T::class.java carries no type arguments, so a generic T such as List<X> loses its
        // element type.
        return Gson().fromJson(jsonString, T::class.java)
    }

    /**
     * As with fromJson, the reified T decides how the value is serialized.
     */
    inline fun <reified T> toJson(any: T): String {
        return Gson().toJson(any, T::class.java)
    }
}
