/*
 * The PayPal screen's view adds nothing to BaseView, and its presenter only attaches and detaches
 * a view.
 */
package es.torsator.pidetaxi.screens.payments.paypal.add

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView

interface AddPayPalContract {

    interface View : BaseView

    interface Presenter : BasePresenter<View>
}
