/*
 * Holds the view from attachView until detachView clears it, and does nothing else.
 */
package es.torsator.pidetaxi.screens.securepayment

class SecurePaymentPresenter : SecurePaymentContract.Presenter {

    var mView: SecurePaymentContract.View? = null

    override fun attachView(view: SecurePaymentContract.View) {
        mView = view
    }

    override fun detachView() {
        mView = null
    }
}
