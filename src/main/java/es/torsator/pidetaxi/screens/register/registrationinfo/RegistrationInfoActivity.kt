/*
 * Collects the names and mobile number, filling them in where it can, and passes the
 * RegisterRequest on to RegisterActivity. onCreate takes the request from the bundle or starts one
 * from the e-mail. It pre-fills the names from a Google account and the country code from the SIM.
 * onClick routes taps: the Next path validates through the presenter, copies the fields into the
 * request and opens RegisterActivity for a result. onActivityResult applies a country picked in
 * CountriesActivity, or passes the end of the sign-up back and closes.
 */
package es.torsator.pidetaxi.screens.register.registrationinfo

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.Country
import es.torsator.pidetaxi.entities.RegisterRequest
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.register.RegisterActivity
import es.torsator.pidetaxi.screens.register.countries.CountriesActivity
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.CountriesUtil
import es.torsator.pidetaxi.utils.JSONUtils
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.language.LangUtility
import kotlinx.android.synthetic.main.activity_registration_info.*

/**
 * Sign-up step between the e-mail and the password: the name, the country code and the mobile
 * number go into the register request that RegisterActivity sends.
 */
class RegistrationInfoActivity : BaseActivity<RegistrationInfoContract.View, RegistrationInfoPresenter>(),
    RegistrationInfoContract.View {

    override var mPresenter = RegistrationInfoPresenter()
    override var toolbarType = ToolbarType.NONE
    override fun getContentLayout() = R.layout.activity_registration_info

    // Set in onCreate and never null after it; goToNextStep fills in this same object and sends it
    // on.
    private var registerRequest: RegisterRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A request already in the bundle, under "registerRequest", wins. Otherwise a new one
        // starts from the "email" extra. Either way the field is non-null after this line.
        registerRequest = bundle?.getParcelable("registerRequest") ?: RegisterRequest().apply {
            email = bundle?.getString("email")
        }

        // A Google account fills in the names it has.
        bundle?.getParcelable<GoogleSignInAccount>("googleAccount")?.let {
            firstNameEt.setText(it.givenName)
            lastNameEt.setText(it.familyName)
        }
        // The SIM's country is only a default; picking from CountriesActivity replaces the label
        // text.
        countryCodeTv.text = CountriesUtil.gettingCountryFromSim(this).countryCode

        countryCodeTv.setOnClickListener(this)
        nextBtn.setOnClickListener(this)
        goToLoginTv.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v) {
            countryCodeTv -> navigateToWithResult(CountriesActivity::class.java, SELECT_COUNTRY_REQUEST_CODE)
            nextBtn -> goToNextStep()
            goToLoginTv -> goToLogin()
            else -> super.onClick(v)
        }
    }

    private fun goToNextStep() {
        // Inputs are trimmed first, so surrounding spaces neither fail the presenter's checks nor
        // reach the request.
        val firstName = firstNameEt.text.toString().trim()
        val lastName = lastNameEt.text.toString().trim()
        val mobileNumber = mobileNumberEt.text.toString().trim()
        if (!mPresenter.validate(firstName, lastName, mobileNumber)) {
            showMessage(R.string.error_invalid_registration_info)
            return
        }
        hideKeyboard()
        // The !! relies on onCreate having set registerRequest. The same object is changed in
        // place, so its fields keep these values if Next is pressed again.
        val request = registerRequest!!.apply {
            this.firstName = firstName
            this.lastName = lastName
            // The code is read back from the label, so it is the SIM default unless a country was
            // picked since.
            this.countryCode = countryCodeTv.text.toString()
            this.mobileNumber = mobileNumber
            this.lang = LangUtility.getLang()
        }
        val bundle = Bundle()
        bundle.putParcelable("registerRequest", request)
        // RegisterActivity answers 1012 once the account is made, like the activation screens.
        navigateToWithResult(RegisterActivity::class.java, bundle, Constant.REGISTERATION_CYCLE_ENDED)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The picked country arrives as JSON under "country". With no data or no such extra,
            // the label keeps its text.
            SELECT_COUNTRY_REQUEST_CODE -> data?.let { getDataResult(it) }?.getString("country")?.let {
                countryCodeTv.text = JSONUtils.fromJson<Country>(it).countryCode
            }
            Constant.REGISTERATION_CYCLE_ENDED -> {
                // Passes the end of the sign-up up to EmailActivity, which closes too.
                setResult(Constant.REGISTERATION_CYCLE_ENDED)
                finish()
            }
        }
    }

    companion object {
        /**
         * Request code for the country picker. It is compared in onActivityResult alongside
         * Constant.REGISTERATION_CYCLE_ENDED, so the two must stay different.
         */
        const val SELECT_COUNTRY_REQUEST_CODE = 1
    }
}
