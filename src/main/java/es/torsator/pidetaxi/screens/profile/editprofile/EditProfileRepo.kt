/*
 * Sends the profile update from UserApiManager through BaseRepo.loadNetwork. UpdateProfileCallback
 * passes success data and business errors unchanged to the presenter's listener.
 */
package es.torsator.pidetaxi.screens.profile.editprofile

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.UpdateProfileRequest
import es.torsator.pidetaxi.network.manager.UserApiManager

class EditProfileRepo : BaseRepo() {

    fun updateProfile(updateProfileRequest: UpdateProfileRequest, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(UserApiManager.updateProfile(updateProfileRequest), UpdateProfileCallback(resultListener))
    }
}
