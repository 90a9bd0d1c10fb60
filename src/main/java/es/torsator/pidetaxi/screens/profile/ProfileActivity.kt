/*
 * Shows the stored user's first name, last name, email and mobile number, read from LocalStorage,
 * and offers an edit menu item that opens EditProfileActivity. The fields are filled from storage
 * on create and again on every resume, so changes saved on the edit screen appear when the user
 * comes back.
 */
package es.torsator.pidetaxi.screens.profile

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.profile.editprofile.EditProfileActivity
import es.torsator.pidetaxi.storage.LocalStorage

class ProfileActivity: BaseActivity<ProfileContract.View, ProfilePresenter>(), ProfileContract.View {

    override var mPresenter = ProfilePresenter()

    override fun getContentLayout() = R.layout.activity_profile

    override var toolbarType = ToolbarType.NORMAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.title_profile)

        updateData()
    }

    /**
     * Reads the user from storage again on each call; with no stored user, every field is set to
     * null.
     */
    private fun updateData() {
        val user = LocalStorage.getUser()
        val fnTv = findViewById<PideTaxiTextView>(R.id.fnTv)
        fnTv.text = user?.firstName
        val lnTv = findViewById<PideTaxiTextView>(R.id.lnTv)
        lnTv.text = user?.lastName
        val emailTv = findViewById<PideTaxiTextView>(R.id.emailTv)
        emailTv.text = user?.email
        val mobileTv = findViewById<PideTaxiTextView>(R.id.mobileTv)
        // Country code and mobile number go in as the two format arguments of one string resource
        // rather than into separate views.
        mobileTv.text = String.format(getString(R.string.format_nav_menu_user_name), user?.countryCode, user?.mobileNumber)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edit, menu)
        return true
    }

    /**
     * The edit item only opens the edit screen; the refresh on return happens in onResume.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.edit -> {
                navigateTo(EditProfileActivity::class.java)
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Refreshes after returning from EditProfileActivity; on the first start this repeats the fill
     * already done in onCreate.
     */
    override fun onResume() {
        super.onResume()
        updateData()
    }
}
