/*
 * The subscriber details screen's view and presenter add nothing beyond BaseView and
 * BasePresenter's attach and detach.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.details

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView

interface SubscriberDetailsContract {

    interface View : BaseView

    interface Presenter : BasePresenter<View>
}
