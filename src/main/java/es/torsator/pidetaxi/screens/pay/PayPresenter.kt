/*
 * Runs the two pay actions through PayRepo and turns each result into view calls, showing a loader
 * for the length of each request. The class is open, and PayBeforeTrackingPresenter inherits both
 * flows unchanged.
 */
package es.torsator.pidetaxi.screens.pay

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ApplyVoucherRequest
import es.torsator.pidetaxi.entities.ApplyVoucherResponse
import es.torsator.pidetaxi.entities.PayResponse
import es.torsator.pidetaxi.entities.PayTripInvoiceRequest

open class PayPresenter : BasePresenterImpl<PayContract.View, PayRepo>(), PayContract.Presenter {

    override var repository = PayRepo()

    /**
     * The view tells the user about a failure itself.
     */
    override fun pay(tripId: String, request: PayTripInvoiceRequest) {
        mView?.showLoading()
        repository.pay(tripId, request, object : ResultListener<PayResponse> {
            override fun onSuccess(data: PayResponse) {
                mView?.hideLoading()
                mView?.onPaySuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.onPayFailure(businessError)
            }
        })
    }

    override fun applyVoucher(tripId: String, request: ApplyVoucherRequest) {
        mView?.showLoading()
        repository.applyVoucher(tripId, request, object : ResultListener<ApplyVoucherResponse> {
            override fun onSuccess(data: ApplyVoucherResponse) {
                mView?.hideLoading()
                mView?.onApplyVoucherSuccess(data)
            }

            // Unlike pay, a voucher failure is shown here. The error code, if there is one, goes
            // through BusinessError.getErrorMessage, and showError gets null when the code is
            // null. onApplyVoucherFailed is then called so the view knows the voucher was not
            // applied.
            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
                mView?.onApplyVoucherFailed()
            }
        })
    }
}
