/*
 * Validates the edit-profile inputs and sends the update through EditProfileRepo, with the loading
 * indicator shown for the duration of the call. Success reaches the view as onUpdateSuccess;
 * failure hides loading and shows a message derived from the error code.
 */
package es.torsator.pidetaxi.screens.profile.editprofile

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.UpdateProfileRequest
import es.torsator.pidetaxi.utils.extensions.isValidCharacters
import es.torsator.pidetaxi.utils.extensions.isValidMobileNumber

class EditProfilePresenter: BasePresenterImpl<EditProfileContract.View, EditProfileRepo>(), EditProfileContract.Presenter {

    override var repository = EditProfileRepo()

    /**
     * Checks the name characters, a non-empty language and a valid mobile number.
     */
    override fun validate(fname: String?, lname: String?, language: String?, mobileNumber: String?): Boolean {
        var isValid = false

        // The conditions short-circuit left to right, so an empty language returns false before
        // the mobile number is examined. Each argument must be non-null, because the result of
        // each ?. is forced with !!.
        if (fname?.isValidCharacters!!
            && lname?.isValidCharacters!!
            && language?.isNotEmpty()!!
            && mobileNumber?.isNotEmpty()!! && mobileNumber.isValidMobileNumber
        ) {
            isValid = true
        }

        return isValid
    }

    override fun update(updateProfileRequest: UpdateProfileRequest) {
        // mView is nullable, so if no view is attached these UI calls are skipped while the
        // request is still made.
        mView?.showLoading()

        repository.updateProfile(updateProfileRequest, object : ResultListener<BaseResponse> {
            override fun onSuccess(data: BaseResponse) {
                mView?.hideLoading()
                mView?.onUpdateSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()

                // A null errorCode gives a null message, which is passed to showError as is.
                val error = businessError.errorCode?.let { BusinessError.getErrorMessage(it) }

                mView?.showError(error)
            }
        })
    }


}
