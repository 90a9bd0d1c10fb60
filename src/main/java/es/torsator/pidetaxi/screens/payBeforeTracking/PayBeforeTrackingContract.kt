package es.torsator.pidetaxi.screens.payBeforeTracking

import es.torsator.pidetaxi.screens.pay.PayContract

/**
 * The prepay screen pays a trip and applies a voucher as the pay screen does.
 */
interface PayBeforeTrackingContract {

    interface View : PayContract.View

    interface Presenter : PayContract.Presenter
}
