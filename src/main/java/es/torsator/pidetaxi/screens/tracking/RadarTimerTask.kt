/*
 * Timer task that, on each tick, adds a new Radar view to the rlRadar container and trims older
 * ones so the container stays small.
 */
package es.torsator.pidetaxi.screens.tracking

import android.widget.RelativeLayout
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.customcomponents.views.Radar
import java.util.TimerTask

internal class RadarTimerTask(private val activity: TrackingActivity) : TimerTask() {
    override fun run() {
        // TimerTask runs on the timer's thread, so view changes are posted to the UI thread.
        activity.runOnUiThread {
            val radar = Radar(activity)
            activity.findViewById<RelativeLayout>(R.id.rlRadar).addView(radar)

            // Child 0 is kept; at 8 children, views 1 to 4 are removed, leaving 4.
            if (activity.findViewById<RelativeLayout>(R.id.rlRadar).childCount > 7)
                activity.findViewById<RelativeLayout>(R.id.rlRadar).removeViews(1, 4)
        }
    }
}
