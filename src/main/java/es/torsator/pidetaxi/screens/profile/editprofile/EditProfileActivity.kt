/*
 * Lets the user edit first name, last name, language, country code and mobile number, prefilled
 * from LocalStorage and LangUtility. The save button validates through EditProfilePresenter,
 * copies the inputs into the s* fields and sends an UpdateProfileRequest; the presenter later
 * calls back onUpdateSuccess, which writes those copied fields into the stored user. The language
 * comes from LanguagesBottomSheet through a communicator that sets newLanguage, and the country
 * code comes back from CountriesActivity as a JSON string in onActivityResult. A language change
 * ends in a restart from splash, while any other successful save just closes the screen.
 */
package es.torsator.pidetaxi.screens.profile.editprofile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.Country
import es.torsator.pidetaxi.entities.Language
import es.torsator.pidetaxi.entities.UpdateProfileRequest
import es.torsator.pidetaxi.entities.User
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.profile.editprofile.languages.LanguagesBottomSheet
import es.torsator.pidetaxi.screens.register.countries.CountriesActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.JSONUtils
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.language.LangUtility
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils

class EditProfileActivity: BaseActivity<EditProfileContract.View, EditProfilePresenter>(), EditProfileContract.View,
    View.OnClickListener {

    override var mPresenter = EditProfilePresenter()
    override var toolbarType = ToolbarType.NORMAL

    /**
     * Snapshot of the inputs taken at save time. onUpdateSuccess reads these fields, not the
     * views, after the asynchronous update returns, so edits typed while the request is in flight
     * are not stored.
     */
    var sFirstName: String = ""
    var sLastName: String = ""
    var sLanguage: String = ""
    var sCountryCode: String = ""
    var sMobileNumber: String = ""
    /**
     * Holds the chosen language. Its code is what gets sent and compared with the stored user's
     * lang, while the on-screen language label is only checked for being non-empty.
     */
    var newLanguage: Language? = Language()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.title_edit_profile)
        initViews()
    }

    override fun getContentLayout() = R.layout.activity_edit_profile

    override fun initViews() {
        findViewById<EditText>(R.id.firstNameEt).setText(LocalStorage.getUser()?.firstName)
        findViewById<EditText>(R.id.lastNameEt).setText(LocalStorage.getUser()?.lastName)
        // Looks up the display name of the current app language and uses the first element of the
        // returned array.
        findViewById<PideTaxiTextView>(R.id.selectedLanguageTv).text = LangUtility.getLocalizedLanguage(this, arrayOf(LangUtility.getLang()))!![0].localizedLanguage
        // Seeding the code with the current language means that, with no pick from the sheet, save
        // sends that code and onUpdateSuccess takes the plain path whenever it equals the stored
        // lang.
        newLanguage?.code = LangUtility.getLang()
        findViewById<PideTaxiTextView>(R.id.countryCodeTv).text = LocalStorage.getUser()?.countryCode
        findViewById<EditText>(R.id.mobileNumberEt).setText(LocalStorage.getUser()?.mobileNumber)

        findViewById<Button>(R.id.saveBtn).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Validation receives the language label text, but the request built in save uses
                // newLanguage's code instead; the country code is not passed to validate.
                if(mPresenter.validate(findViewById<EditText>(R.id.firstNameEt).text.toString(),
                        findViewById<EditText>(R.id.lastNameEt).text.toString(),
                        findViewById<PideTaxiTextView>(R.id.selectedLanguageTv).text.toString(),
                        findViewById<EditText>(R.id.mobileNumberEt).text.toString())) {
                    sFirstName = findViewById<EditText>(R.id.firstNameEt).text.toString()
                    sLastName = findViewById<EditText>(R.id.lastNameEt).text.toString()
                    sLanguage = findViewById<PideTaxiTextView>(R.id.selectedLanguageTv).text.toString()
                    sCountryCode = findViewById<PideTaxiTextView>(R.id.countryCodeTv).text.toString()
                    sMobileNumber = findViewById<EditText>(R.id.mobileNumberEt).text.toString()
                    save(sFirstName, sLastName, sLanguage, sCountryCode, sMobileNumber)
                }
            }
        })

        findViewById<ConstraintLayout>(R.id.languageContainer).setOnClickListener(object : View.OnClickListener {

           override fun onClick(v: View?) {
               // Each tap creates a new sheet instance and hands it the communicator that receives
               // the pick.
               val languagesBottomSheet = LanguagesBottomSheet.newInstance(languagesBottomSheetCommunicator)
               languagesBottomSheet.show(supportFragmentManager, LanguagesBottomSheet::class.java.name)
           }
        })

        findViewById<PideTaxiTextView>(R.id.countryCodeTv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The request code lets onActivityResult pick out the country result.
                navigateToWithResult(CountriesActivity::class.java, SELECT_COUNTRY_REQUEST_CODE)
            }
        })

    }

    override fun save(fname: String, lname: String, language: String, countryCode: String, mobileNumber: String) {
        // The language argument is not used here; newLanguage's code goes into the request
        // instead. newLanguage starts as a Language and is only ever replaced with a non-null one,
        // so the !! holds.
        mPresenter.update(createUpdateProfileRequest(fname, lname, newLanguage!!.code, countryCode, mobileNumber))
    }

    private fun createUpdateProfileRequest(fname: String, lname: String, language: String, countryCode: String,
                                           mobileNumber: String): UpdateProfileRequest {
        return UpdateProfileRequest().apply {
            this.firstName = fname
            this.lastName = lname
            this.lang = language
            this.countryCode = countryCode
            this.mobileNumber = mobileNumber
        }
    }

    override fun onUpdateSuccess() {
        Toast.makeText(this, resources.getString(R.string.profile_updated_successfuly), Toast.LENGTH_LONG).show()
        val user: User? = LocalStorage.getUser()
        // On a language change lang is written to the stored user with the other fields and to the
        // saved language; the app then restarts from splash once the non-cancelable dialog is
        // confirmed.
        if(newLanguage?.code != user?.lang) {
            user?.lang = newLanguage?.code.toString()
            user?.firstName = sFirstName
            user?.lastName = sLastName
            user?.countryCode = sCountryCode
            user?.mobileNumber = sMobileNumber
            LocalStorage.saveUser(user)
            LocalStorage.saveUserLang(newLanguage?.code.toString())
            DialogUtils.showDialogWithActionNotCancelable(
                this,
                getString(R.string.msg_change_in_language),
                object : ConfirmationDialogListener {
                    override fun onClick() {
                        goToSplash()
                    }
                }
            )
        } else {
            // Same language: only the four text fields are written back, then the keyboard is
            // hidden and the screen closes, returning to the previous screen.
            user!!.firstName = sFirstName
            user.lastName = sLastName
            user.countryCode = sCountryCode
            user.mobileNumber = sMobileNumber
            LocalStorage.saveUser(user)
            hideKeyboard()
            finish()
        }
    }

    /**
     * Created as a property when the activity is constructed, so it exists before any sheet is
     * opened. A pick updates both newLanguage and the visible label.
     */
    private val languagesBottomSheetCommunicator = object : LanguagesBottomSheet.LanguagesBottomSheetCommunicator {
        override fun onLanguageSelected(language: Language) {
            newLanguage = language
            findViewById<PideTaxiTextView>(R.id.selectedLanguageTv).text = language.localizedLanguage
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results with SELECT_COUNTRY_REQUEST_CODE are handled. A null intent, a null result
        // or a null "country" value leaves the current code unchanged.
        if(requestCode == SELECT_COUNTRY_REQUEST_CODE) {
            val result = data?.let { getDataResult(it) }
            result?.let {
                val stringifyCountry = it.getString("country")
                stringifyCountry?.let {
                    // The extra holds a serialized Country. Only its countryCode is shown, and
                    // that text becomes sCountryCode on the next save.
                    val country : Country = JSONUtils.fromJson(stringifyCountry)
                    findViewById<PideTaxiTextView>(R.id.countryCodeTv).text = country.countryCode
                }
            }
        }

    }
    companion object {
        const val SELECT_COUNTRY_REQUEST_CODE = 1
    }
}
