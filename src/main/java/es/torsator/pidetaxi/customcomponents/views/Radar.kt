/*
 * Draws one circle centred on the display whose radius grows once over five seconds. The animation
 * starts as soon as the view is constructed. Each update stores the new radius and invalidates the
 * view, and onDraw strokes the circle at the current radius. The view always measures itself to
 * the full display size.
 */
package es.torsator.pidetaxi.customcomponents.views

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.ContextCompat
import es.torsator.pidetaxi.R

class Radar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private lateinit var paint: Paint
    private var radius: Float = 100f
    private var radiusList: MutableList<Float> = mutableListOf()

    private val displayMetrics: DisplayMetrics = DisplayMetrics()
    private var canvas: Canvas? = null

    init {
        // The context must be an Activity, or this cast throws during construction.
        val windowManager = (context as Activity).windowManager
        val display = windowManager.defaultDisplay
        display.getMetrics(displayMetrics)
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }
        initAnimator()
    }

    private fun initAnimator() {
        // The radius runs from 100 to half the display height plus 100, so a 1920-pixel-tall
        // display ends at 1060.
        val animator = ValueAnimator.ofFloat(100f, (displayMetrics.heightPixels/2 + 100).toFloat()).apply {
            duration = 5000
            repeatCount = 0
        }

        animator.addUpdateListener {
            radius = "${it.animatedValue}".toFloat()
            radiusList.add(radius)
            invalidate()
        }

        animator.start()
    }

    /**
     * The canvas is kept in a field only so that drawCircle can reach it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        this.canvas = canvas
        drawCircle()
    }

    /**
     * The parent's measure specs are ignored.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    private fun drawCircle() {
        if(canvas != null) {
            canvas!!.drawCircle((displayMetrics.widthPixels/2).toFloat(), (displayMetrics.heightPixels/2).toFloat(), radius, paint)
        }
    }
}
