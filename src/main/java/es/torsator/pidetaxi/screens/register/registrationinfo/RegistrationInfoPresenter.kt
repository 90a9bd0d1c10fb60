package es.torsator.pidetaxi.screens.register.registrationinfo

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.utils.extensions.isValidCharacters
import es.torsator.pidetaxi.utils.extensions.isValidMobileNumber

class RegistrationInfoPresenter : BasePresenterImpl<RegistrationInfoContract.View, BaseRepo>(),
    RegistrationInfoContract.Presenter {

    override var repository: BaseRepo = object : BaseRepo() {}

    /**
     * The same checks as the profile editing: letters only in the names, and a mobile number.
     */
    override fun validate(fname: String, lname: String, mobileNumber: String): Boolean =
        fname.isValidCharacters && lname.isValidCharacters && mobileNumber.isValidMobileNumber
}
