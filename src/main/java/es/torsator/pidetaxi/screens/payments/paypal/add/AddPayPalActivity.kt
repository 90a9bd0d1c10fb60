/*
 * Starts adding a PayPal payment method and then shows the PayPal page in an embedded WebView. On
 * create it attaches a separate init presenter and asks it to start adding a payment of the PayPal
 * type. When that request succeeds, the first link of the response opens in the WebView with
 * JavaScript and DOM storage on and caching off.
 */
package es.torsator.pidetaxi.screens.payments.paypal.add

import android.os.Bundle
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebViewClient
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.InitAddPayPalResponse
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.modules.init_adding_payment.InitAddingPaymentContract
import es.torsator.pidetaxi.modules.init_adding_payment.InitAddingPaymentPresenter
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import kotlinx.android.synthetic.main.activity_add_pay_pal.*

class AddPayPalActivity: BaseActivity<AddPayPalContract.View, AddPayPalPresenter>(), AddPayPalContract.View, InitAddingPaymentContract.View {

    override var mPresenter: AddPayPalPresenter = AddPayPalPresenter()

    private val initAddingPaymentPresenter: InitAddingPaymentPresenter = InitAddingPaymentPresenter()

    override fun getContentLayout(): Int {
        return R.layout.activity_add_pay_pal
    }

    override var toolbarType = ToolbarType.NORMAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarTitle(R.string.title_add_pay_pal_account)

        // The view is attached before the request is sent so the success callback can reach this
        // screen.
        initAddingPaymentPresenter.attachView(this)

        initAddingPaymentPresenter.initAddPayPalPayment(PaymentType.PAY_PAL.type)
    }

    override fun onInitAddPaymentSuccess(initAddPayPalResponse: InitAddPayPalResponse) {
        Log.e("RESPONSE", initAddPayPalResponse.toString())
        wvAddPayPal.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        // Only the first link is used; an empty links list throws here.
        wvAddPayPal.loadUrl(initAddPayPalResponse.links[0].href)
        // Keep the PayPal flow inside this WebView
        wvAddPayPal.webViewClient = object : WebViewClient() {}
    }
}
