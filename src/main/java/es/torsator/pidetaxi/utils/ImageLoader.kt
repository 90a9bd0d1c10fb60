package es.torsator.pidetaxi.utils

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.URL

/**
 * Shows the placeholder, then the picture at the URL once it has downloaded.
 */
object ImageLoader {

    fun load(url: String, placeHolder: Int, view: ImageView) {
        if (placeHolder != 0) view.setImageResource(placeHolder)
        view.tag = url
        Thread {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            // A view reused for another URL meanwhile keeps that one's picture.
            Handler(Looper.getMainLooper()).post {
                if (bitmap != null && view.tag == url) view.setImageBitmap(bitmap)
            }
        }.start()
    }
}
