/*
 * Shows or hides views by animating their layout height, or by playing a slide animation resource.
 * collapse and expand each build an Animation whose applyTransformation rewrites
 * layoutParams.height on every frame and calls requestLayout. The duration is tied to the height
 * in density-independent pixels.
 */
package es.torsator.pidetaxi.utils.views

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import es.torsator.pidetaxi.R

/**
 * Util class to show some animations.
 */

fun collapse(v: View) {
    // Reads the last measured height, so the view must already have been laid out; if it was never
    // measured this is 0 and the animation has zero duration.
    val initialHeight = v.measuredHeight
    val a = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // On the final frame the view is hidden instead of being sized to 0.
            if (interpolatedTime == 1f) {
                v.visibility = View.GONE
            } else {
                val layoutParams = v.layoutParams
                layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                v.requestLayout()
            }
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    // One millisecond per dp: a 300 px view at density 2.0 collapses in 150 ms.
    a.duration = (initialHeight / v.context.resources.displayMetrics.density).toLong()
    v.startAnimation(a)
}

fun expand(v: View) {
    v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    val targetHeight = v.measuredHeight
    // Starts at 1 px before becoming visible, so the first drawn frame is not at full height.
    v.layoutParams.height = 1
    v.visibility = View.VISIBLE
    val a = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Ends on WRAP_CONTENT rather than the measured pixels, so the view can still resize
            // with its content afterwards.
            v.layoutParams.height = if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
            v.requestLayout()
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    a.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {
        }

        override fun onAnimationRepeat(animation: Animation) {

        }

    })

    a.duration = (targetHeight / v.context.resources.displayMetrics.density).toLong()
    v.startAnimation(a)
}

fun slideToTop(activity: Activity, view: View) {
    val metrics = DisplayMetrics()
    activity.windowManager.defaultDisplay.getMetrics(metrics)
    val animSlideUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up)
    view.startAnimation(animSlideUp)
    // The view is made visible right after the bottom_up animation starts, so it first appears at
    // that animation's starting position.
    view.visibility = View.VISIBLE
}
