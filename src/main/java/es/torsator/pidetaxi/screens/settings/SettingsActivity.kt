/*
 * Shows the signed-in user's name and email from LocalStorage, plus a build label, and sends taps
 * on its rows to other screens or to logout. The user fields are filled once in onCreate and again
 * in each onResume, so changes made on a screen opened from here show when the user comes back.
 * Every row uses this activity as its click listener, and one onClick tells the rows apart by
 * comparing the tapped view with each one.
 */
package es.torsator.pidetaxi.screens.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.changepassword.ChangePasswordActivity
import es.torsator.pidetaxi.screens.profile.ProfileActivity
import es.torsator.pidetaxi.screens.taxprofile.listing.TaxProfileListActivity
import es.torsator.pidetaxi.storage.LocalStorage
import kotlinx.android.synthetic.main.activity_settings.*

private const val VERSION_NAME = "6.3.6"

private const val VERSION_CODE = 121

private const val ENV = "taxiclickproduction"

class SettingsActivity : BaseActivity<SettingsContract.View, SettingsPresenter>(),
    SettingsContract.View, View.OnClickListener {

    override var mPresenter = SettingsPresenter()
    override var toolbarType: ToolbarType = ToolbarType.NORMAL
    override fun getContentLayout(): Int = R.layout.activity_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.title_settings)
        initViews()
        initListeners()
    }

    private fun initViews() {
        updateProfileSettings()
        // The string resource gets three arguments: the version name, the version code as text,
        // and the ENV value, for example "6.3.6", "121" and ENV.
        tvVersionName.text =
            getString(R.string.version_name, VERSION_NAME, VERSION_CODE.toString(), ENV)
    }

    override fun onResume() {
        super.onResume()
        updateProfileSettings()
    }

    /**
     * Called on first build and on every resume, so the header reflects whatever user LocalStorage
     * holds at that moment.
     */
    private fun updateProfileSettings() {
        val user = LocalStorage.getUser()
        // With no stored user, null is passed for both name arguments and the email text is set to
        // null.
        fullNameTv.text =
            String.format(getString(R.string.format_nav_menu_user_name), user?.firstName, user?.lastName)
        emailTv.text = user?.email
    }

    private fun initListeners() {
        profileLayout.setOnClickListener(this)
        billingDataTv.setOnClickListener(this)
        privacyTv.setOnClickListener(this)
        changePasswordTv.setOnClickListener(this)
        logoutTv.setOnClickListener(this)
    }

    /**
     * The when has no else branch, so a view that matches none of the rows is ignored.
     */
    override fun onClick(view: View?) {
        when {
            view == profileLayout -> {
                navigateTo(ProfileActivity::class.java)
            }
            view == billingDataTv -> {
                navigateTo(TaxProfileListActivity::class.java)
            }
            view == privacyTv -> {
                // Opens the privacy URL from resources in whatever app handles ACTION_VIEW; the
                // new Intent is assigned to the activity's intent property before it is started.
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.privacy_url)))
                startActivity(intent)
            }
            view == changePasswordTv -> {
                navigateTo(ChangePasswordActivity::class.java)
            }
            view == logoutTv -> {
                logout()
            }
        }
    }
}
