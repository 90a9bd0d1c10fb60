/*
 * Secure payment contract; the presenter needs only BasePresenter's attaching and detaching of a
 * View.
 */
package es.torsator.pidetaxi.screens.securepayment

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView

interface SecurePaymentContract {

    interface View : BaseView

    interface Presenter : BasePresenter<View>
}
