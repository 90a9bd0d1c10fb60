/*
 * Defines the view and presenter sides of FCM push registration. The view callbacks have empty
 * default bodies, so a view overrides only the outcomes it cares about.
 */
package es.torsator.pidetaxi.firebase.registerpush

import android.content.Context

import es.torsator.pidetaxi.base.BaseView

interface RegisterFCMContract {
    interface View :
        BaseView {

        fun onRegisterFCMSuccess() {}
        fun onDeRegisterSuccess() {}
        fun onDeRegisterFail() {}
    }

    interface Presenter {
        fun registerClientForFCM(applicationContext: Context)
        fun deRegisterClientForFCM()
        fun isRegisteredForFCM(): Boolean
        fun saveRegisteredForFCM(registered: Boolean)
    }
}
