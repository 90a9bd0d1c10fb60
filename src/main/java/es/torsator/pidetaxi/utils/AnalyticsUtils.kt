package es.torsator.pidetaxi.utils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsUtils {

    /**
     * Logs the event eventKey with what the user did as its method.
     */
    fun addEventToAnalytics(firebaseAnalytics: FirebaseAnalytics, methodValue: String, eventKey: String) {
        firebaseAnalytics.logEvent(eventKey, Bundle().apply { putString(FirebaseAnalytics.Param.METHOD, methodValue) })
    }
}
