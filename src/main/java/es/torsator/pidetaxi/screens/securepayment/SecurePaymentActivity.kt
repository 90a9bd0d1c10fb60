/*
 * Shows a secure payment page in a WebView and reports the outcome to the calling screen. onCreate
 * reads the page address from the data returned by getDataResult, loads it, and checks each
 * visited URL. A URL that begins with paycometSuccessUrl opens a success dialog that cannot be
 * cancelled. While the screen is resumed, one receiver listens for four local broadcast actions
 * and shows a matching dialog. Confirming a payment dialog sends a securePaymentSuccess flag back
 * through setDataResult and closes the screen, while the card dialogs only close it.
 */
package es.torsator.pidetaxi.screens.securepayment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils

class SecurePaymentActivity: BaseActivity<SecurePaymentContract.View, SecurePaymentPresenter>(), SecurePaymentContract.View {

    //--------------
    // Constants
    //--------------

    override fun getContentLayout(): Int  = R.layout.activity_secure_payment

    //--------------
    // Screen vars
    //--------------

    private lateinit var webView: WebView
    /**
     * One instance serves all four action filters, so the single unregister call in onPause
     * removes every registration.
     */
    private val paycometPaymentResponseBroadcastReceiver = PaycometPaymentResponseBroadcastReceiver()
    /**
     * This is matched as a prefix, so a URL with query parameters or extra path segments after it
     * still counts as success.
     */
    val paycometSuccessUrl = "https://www.paycomet.com/url-ok"

    //--------------
    // MVP Implementation
    //--------------

    override var mPresenter: SecurePaymentPresenter = SecurePaymentPresenter()

    override var toolbarType: ToolbarType = ToolbarType.NONE

    //--------------
    // Activity lifecycle methods implementation
    //--------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no data or no securePaymentUrl is passed in, securePaymentURL stays null and the
        // guard further down leaves the WebView empty.
        val data = getDataResult(intent)
        val securePaymentURL = data?.getString("securePaymentUrl")
        Log.v("webViewPage", "Paycomet payment secure URL -> " + securePaymentURL + " ")
        webView = findViewById(R.id.webViewSecurePayment)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true

        // Keeps every navigation inside the WebView and watches for the success URL
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if(url != null && view != null) {
                    view.loadUrl(url)
                }
                // Returning true after loading the URL here stops the WebView from handing it to
                // another app, so redirects stay in this view.
                return true
            }

            // This runs for every history entry the WebView records, reloads included, so
            // reloading the success page shows the dialog again.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                if(url != null && url.startsWith(paycometSuccessUrl)) {
                    DialogUtils.showDialogWithActionNotCancelable(this@SecurePaymentActivity, getString(R.string.error_adding_paycomet_payment_success), object : ConfirmationDialogListener { override fun onClick() { navigateToPayActivity(true) } })
                }
            }
        }


        if(securePaymentURL != null) {
            webView.loadUrl(securePaymentURL)
        }
    }

    /**
     * Registering here and unregistering in onPause means broadcasts sent while this screen is
     * paused or stopped never reach it.
     */
    override fun onResume() {
        super.onResume()
        // Registering broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(paycometPaymentResponseBroadcastReceiver, IntentFilter("es.torsator.pidetaxi.paycometPayment"))
        LocalBroadcastManager.getInstance(this).registerReceiver(paycometPaymentResponseBroadcastReceiver, IntentFilter("es.torsator.pidetaxi.paycometPaymentFailed"))
        LocalBroadcastManager.getInstance(this).registerReceiver(paycometPaymentResponseBroadcastReceiver, IntentFilter("es.torsator.pidetaxi.AddingCCSucceed"))
        LocalBroadcastManager.getInstance(this).registerReceiver(paycometPaymentResponseBroadcastReceiver, IntentFilter("es.torsator.pidetaxi.AddingCCFailed"))
    }

    override fun onPause() {
        super.onPause()
        // Unregister broadcast
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paycometPaymentResponseBroadcastReceiver)
    }

    //--------------
    // Broadcast receivers implementation
    //--------------

    inner class PaycometPaymentResponseBroadcastReceiver: BroadcastReceiver() {

        /**
         * Branches on the action string; a null intent or any other action matches no branch and
         * does nothing.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            when {
                // Shows the same success dialog as the URL check, so both routes end in
                // navigateToPayActivity(true).
                intent?.action == "es.torsator.pidetaxi.paycometPayment" ->
                    DialogUtils.showDialogWithActionNotCancelable(this@SecurePaymentActivity, getString(R.string.error_adding_paycomet_payment_success), object : ConfirmationDialogListener { override fun onClick() { navigateToPayActivity(true) } })
                intent?.action == "es.torsator.pidetaxi.paycometPaymentFailed" ->
                                DialogUtils.showDialogWithActionNotCancelable(this@SecurePaymentActivity, getString(R.string.error_adding_paycomet_payment_failed), object : ConfirmationDialogListener { override fun onClick() { navigateToPayActivity(false) } })
                // Card results close the screen without calling setDataResult here, so no
                // securePaymentSuccess flag is sent for them.
                intent?.action == "es.torsator.pidetaxi.AddingCCSucceed" ->
                    DialogUtils.showDialogWithActionNotCancelable(this@SecurePaymentActivity, getString(R.string.msg_credit_card_added_successfully), object : ConfirmationDialogListener { override fun onClick() { finish() } })
                intent?.action == "es.torsator.pidetaxi.AddingCCFailed" ->
                    DialogUtils.showDialogWithActionNotCancelable(this@SecurePaymentActivity, getString(R.string.msg_credit_card_add_error), object : ConfirmationDialogListener { override fun onClick() { finish() } })
            }
        }
    }

    //--------------
    // Navigation methods
    //--------------

    fun navigateToPayActivity(paycometResponse: Boolean) {
        // For example, a failed-payment broadcast that is confirmed leads to
        // navigateToPayActivity(false), which returns securePaymentSuccess = false.
        val data = Bundle()

        data.putBoolean("securePaymentSuccess", paycometResponse)

        // The result is set before finish() so it is already in place when the screen closes.
        setDataResult(data)
        finish()
    }
}
