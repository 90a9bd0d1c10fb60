package es.torsator.pidetaxi.application

import android.content.Context

import com.google.firebase.FirebaseApp

import es.torsator.pidetaxi.base.BaseApp
import es.torsator.pidetaxi.utils.PrefUtils

class PideTaxiApp : BaseApp() {

    override fun onCreate() {
        super.onCreate()
        // Set before PrefUtils and any other use of context; reading context before onCreate
        // throws UninitializedPropertyAccessException.
        FirebaseApp.initializeApp(this)
        context = this
        PrefUtils.initInstance(this)
    }

    companion object {
        var refreshTokenTryouts = 0
        lateinit var context: Context
    }
}
