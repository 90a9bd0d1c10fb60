/*
 * Keeps only the attached view, which detachView sets back to null; the presenter has no other
 * state or work.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.details

class SubscriberDetailsPresenter : SubscriberDetailsContract.Presenter {

    var mView: SubscriberDetailsContract.View? = null

    override fun attachView(view: SubscriberDetailsContract.View) {
        mView = view
    }

    override fun detachView() {
        mView = null
    }
}
