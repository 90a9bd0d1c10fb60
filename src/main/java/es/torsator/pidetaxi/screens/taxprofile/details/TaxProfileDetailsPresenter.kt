/*
 * Only keeps the attached view, set by attachView and cleared by detachView; it makes no calls.
 */
package es.torsator.pidetaxi.screens.taxprofile.details

class TaxProfileDetailsPresenter : TaxProfileDetailsContract.Presenter {

    var mView: TaxProfileDetailsContract.View? = null

    override fun attachView(view: TaxProfileDetailsContract.View) {
        mView = view
    }

    override fun detachView() {
        mView = null
    }
}
