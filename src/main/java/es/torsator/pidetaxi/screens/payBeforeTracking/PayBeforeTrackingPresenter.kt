/*
 * Reuses PayPresenter's pay and voucher flows under the prepay screen's contract.
 */
package es.torsator.pidetaxi.screens.payBeforeTracking

import es.torsator.pidetaxi.screens.pay.PayPresenter

class PayBeforeTrackingPresenter : PayPresenter(), PayBeforeTrackingContract.Presenter
