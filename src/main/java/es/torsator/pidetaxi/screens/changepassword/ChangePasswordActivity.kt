/*
 * Changes the user's password: the button validates both fields locally, disables itself and sends
 * a ChangePasswordRequest through the presenter. The presenter answers through
 * onPasswordChangedSuccessfully, which confirms and closes the screen, or through
 * showInvalidPassword, which re-enables the button and shows a message chosen by error code.
 */
package es.torsator.pidetaxi.screens.changepassword

import android.os.Bundle
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.entities.ChangePasswordRequest
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.utils.ErrorCode
import es.torsator.pidetaxi.utils.extensions.disable
import es.torsator.pidetaxi.utils.extensions.enable
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.isValidPassword
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : BaseActivity<ChangePasswordContract.View, ChangePasswordPresenter>(), ChangePasswordContract.View {

    override var mPresenter: ChangePasswordPresenter = ChangePasswordPresenter()
    override fun getContentLayout() = R.layout.activity_change_password
    override var toolbarType = ToolbarType.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        changePasswordBtn.setOnClickListener {
            if (isValidInput()) {
                // The button stays disabled while the request runs; only showInvalidPassword
                // re-enables it in this class.
                changePasswordBtn.disable()
                oldPasswordEt.text.trim().let { oldPassword ->
                    newPasswordEt.text.trim().let { newPassword ->
                        mPresenter.setNewPassword(ChangePasswordRequest("$oldPassword", "$newPassword", "$newPassword"))
                    }
                }
            }
        }
    }

    // Checks run in order and only the first failure is shown: for example, old "abc" with new
    // "abc" fails the sameness check before the strength rule is tested.
    private fun isValidInput(): Boolean {
        val password = oldPasswordEt.text.trim().toString()
        val newPassword = newPasswordEt.text.trim().toString()


        // Trimmed text is compared, so " abc" and "abc" count as equal.
        if (password.isEmpty()) {
            showMessage(R.string.error_invalid_password)
        } else if (newPassword == password) {
            showMessage(R.string.error_new_password_not_same_as_old_password)
        } else if (newPassword.isEmpty() || !newPassword.isValidPassword) {
            showMessage(R.string.error_invalid_new_password)
        } else {
            return true
        }

        return false
    }

    override fun onPasswordChangedSuccessfully() {
        val msg = getString(R.string.msg_password_change_successfully)
        showDialogWithAction(msg, object : ConfirmationDialogListener {
            override fun onClick() {
                this@ChangePasswordActivity.hideKeyboard()
                finish()
            }
        })
    }

    override fun showInvalidPassword(businessError: BusinessError) {
        changePasswordBtn.enable()
        // Any other error code re-enables the button without showing a message.
        when (businessError.errorCode) {
            ErrorCode.USER_INVALID_PASSWORD -> showMessage(R.string.error_invalid_new_password)
            ErrorCode.USER_INVALID_CREDENTIALS -> showMessage(R.string.error_invalid_old_password)
        }
    }
}
