package es.torsator.pidetaxi.screens.payBeforeTracking

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.entities.ApplyVoucherRequest
import es.torsator.pidetaxi.entities.ApplyVoucherResponse
import es.torsator.pidetaxi.entities.PayResponse
import es.torsator.pidetaxi.entities.PayTripInvoiceRequest

interface PayBeforeTrackingContract {

    interface View : BaseView {

        fun onPaySuccess(payResponse: PayResponse)

        fun onPayFailure(businessError: BusinessError)

        fun onApplyVoucherSuccess(applyVoucherResponse: ApplyVoucherResponse)

        fun onApplyVoucherFailed()
    }

    interface Presenter {

        fun pay(tripId: String, request: PayTripInvoiceRequest)

        fun applyVoucher(tripId: String, request: ApplyVoucherRequest)
    }
}
