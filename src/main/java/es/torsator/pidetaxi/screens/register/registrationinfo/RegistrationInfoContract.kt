/*
 * The step's view adds nothing to BaseView; its presenter only validates the entered names and
 * mobile number.
 */
package es.torsator.pidetaxi.screens.register.registrationinfo

import es.torsator.pidetaxi.base.BaseView

interface RegistrationInfoContract {

    interface View : BaseView

    interface Presenter {
        fun validate(fname: String, lname: String, mobileNumber: String): Boolean
    }
}
