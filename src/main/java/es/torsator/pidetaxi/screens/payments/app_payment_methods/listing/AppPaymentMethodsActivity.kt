/*
 * Lists the payment types the app offers so the user can add one, and opens the matching add
 * screen when an item is tapped. onCreate loads payment types from stored app settings through
 * AppPaymentMethodsPresenter, which calls back into onGettingAppPaymentMethodsSuccess to fill the
 * list. Each onResume shows a loader and asks UserInfoGeneralPresenter for user info, and the
 * loader is hidden when that call succeeds. Every add screen, and the secure payment page, is
 * opened with the same request code, and when one returns with that code this screen finishes.
 */
package es.torsator.pidetaxi.screens.payments.app_payment_methods.listing

import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.AddCreditCardResponse
import es.torsator.pidetaxi.entities.UserResponse
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.modules.userinfo.UserInfoGeneralContract
import es.torsator.pidetaxi.modules.userinfo.UserInfoGeneralPresenter
import es.torsator.pidetaxi.screens.payments.app_payment_methods.listing.adapter.AppPaymentMethodsAdapter
import es.torsator.pidetaxi.screens.payments.creditcard.add.AddCreditCardActivity
import es.torsator.pidetaxi.screens.payments.paypal.add.AddPayPalActivity
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.securepayment.SecurePaymentActivity
import es.torsator.pidetaxi.screens.subscriber.activate.ActivateSubscriberAccountActivity

import es.torsator.pidetaxi.utils.Constant
import kotlinx.android.synthetic.main.activity_app_payment_methods.*

class AppPaymentMethodsActivity : BaseActivity<AppPaymentMethodsContract.View, AppPaymentMethodsPresenter>(),
    AppPaymentMethodsContract.View, UserInfoGeneralContract.View {

    /**
     *
     * Global Vars
     *
     */

    override var mPresenter = AppPaymentMethodsPresenter()
    // Created lazily on first use, which is the attachView call in onCreate, so it is bound to
    // this view before onResume calls getUserInfo.
    private val userInfoPresenter by lazy {
        UserInfoGeneralPresenter()
    }
    override var toolbarType: ToolbarType = ToolbarType.NORMAL

    // Maps the tapped item's payment-type string to a navigation; actionType is ignored, and types
    // other than credit card, PayPal and subscriber do nothing.
    private val onActionListener = object : OnActionListener<String> {

        override fun onAction(data: String, actionType: String) = when (data) {
            PaymentType.CREDIT_CARD.type -> navigateToAddCreditCard()
            PaymentType.PAY_PAL.type -> navigateToAddPayPal()
            PaymentType.SUBSCRIBER.type -> navigateToSubscriberEmail()

            else -> {
                // do nothing
            }
        }

    }

    /**
     *
     * Override Functions
     *
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarTitle(R.string.add_payment_method)

        // This presenter is attached by hand here, before the first onResume, so its callbacks can
        // reach this activity.
        userInfoPresenter.attachView(this)

        // Getting app settings
        mPresenter.getAppSettings()

        // Reads the "comingFromScreen" extra; when it is missing the value is null, so the hint is
        // shown.
        val currentScreenName = bundle?.getString("comingFromScreen")

        if (currentScreenName != "userPaymentsActivity") { // If the user is navigating from another place.

            // LENGTH_INDEFINITE keeps the hint visible until the user taps the "got it" action,
            // which dismisses it.
            val snackBar = Snackbar.make(clContainer, getString(R.string.hint_some_payment_methods),
                Snackbar.LENGTH_INDEFINITE)
            snackBar.setAction(getString(R.string.btn_got_it)) {
                snackBar.dismiss()
            }
            snackBar.show()

        }

    }

    override fun onResume() {
        super.onResume()

        // The loader is shown on every resume, including after returning from another screen, and
        // only onGettingUserInfoSuccess hides it.
        showLoading()
        userInfoPresenter.getUserInfo()

    }

    override fun getContentLayout(): Int = R.layout.activity_app_payment_methods

    /**
     *
     * Private Functions
     *
     */

    private fun updateAdapter(appPaymentMethods: List<String>){

        // A new layout manager and adapter are set on each call, so the whole list is replaced
        // rather than updated.
        appPaymentsRv.layoutManager = LinearLayoutManager(this)

        appPaymentsRv.adapter = AppPaymentMethodsAdapter(appPaymentMethods, onActionListener)

    }

    private fun navigateToAddCreditCard() {

        // All three add screens share PAYMENT_METHOD_ADDED_SUCCESSFULLY as request code, which
        // onActivityResult relies on.
        navigateToWithResult(AddCreditCardActivity::class.java,
            Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY )

    }

    private fun navigateToAddPayPal() {

        navigateToWithResult(AddPayPalActivity::class.java,
            Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY )

    }

    private fun navigateToSubscriberEmail() {

        navigateToWithResult(ActivateSubscriberAccountActivity::class.java,
            Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY)

    }

    /**
     *
     * Interface Functions
     *
     */

    override fun onGettingAppPaymentMethodsSuccess(
        appPaymentMethods: List<String>
    ) {

        // Cash entries are removed before display, so cash is never offered here.
        updateAdapter(mPresenter.filterPaymentMethods(appPaymentMethods))

    }

    override fun onAddCreditCardSuccess(
        addCreditCardResponse: AddCreditCardResponse
    ) {

        // Navigation happens only when the response has a challenge URL; without one the callback
        // does nothing.
        addCreditCardResponse.challengeUrl?.let {

            navigateToWithResult(SecurePaymentActivity::class.java,
                Bundle().apply {
                    putString("securePaymentUrl", it)
                }, Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY)

        }

    }

    override fun onGettingUserInfoSuccess(userResponse: UserResponse) {

        hideLoading()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Finishes on the request code alone, whatever resultCode is, so returning from an add
        // screen by cancelling also closes this screen.
        if (requestCode == Constant.PAYMENT_METHOD_ADDED_SUCCESSFULLY) finish()

    }

}
