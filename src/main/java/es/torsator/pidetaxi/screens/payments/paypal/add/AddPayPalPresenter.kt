/*
 * Holds only a view reference, which attachView sets and detachView clears; the presenter has no
 * other work.
 */
package es.torsator.pidetaxi.screens.payments.paypal.add

class AddPayPalPresenter : AddPayPalContract.Presenter {

    var mView: AddPayPalContract.View? = null

    override fun attachView(view: AddPayPalContract.View) {
        mView = view
    }

    override fun detachView() {
        mView = null
    }
}
