/*
 * Declares the edit-profile screen. The presenter validates the entered fields, whose nullable
 * types allow missing input, and sends an UpdateProfileRequest. The view saves the form and is
 * told when the update succeeds.
 */
package es.torsator.pidetaxi.screens.profile.editprofile

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.UpdateProfileRequest

interface EditProfileContract {

    interface View : BaseView {
        fun initViews()
        fun save(fname: String, lname: String, language: String, countryCode: String, mobileNumber: String)
        fun onUpdateSuccess()
    }

    interface Presenter {
        fun validate(fname: String?, lname: String?, language: String?, mobileNumber: String?): Boolean
        fun update(updateProfileRequest: UpdateProfileRequest)
    }
}
