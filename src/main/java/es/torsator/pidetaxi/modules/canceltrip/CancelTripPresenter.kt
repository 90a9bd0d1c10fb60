/*
 * Runs the cancel and cancellation-policy requests for a trip. Loading is shown first and hidden
 * on either outcome, before the view gets the result or the error message.
 */
package es.torsator.pidetaxi.modules.canceltrip

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.CancelationPolicyResponse

class CancelTripPresenter : BasePresenterImpl<CancelTripContract.View, CancelTripRepo>(), CancelTripContract.Presenter {

    override var repository = CancelTripRepo()

    override fun cancelTrip(tripId: String) {
        // While mView is null, every view call is skipped, but the request still runs.
        mView?.showLoading()
        repository.cancelTrip(tripId, object : ResultListener<BaseResponse> {
            override fun onSuccess(data: BaseResponse) {
                mView?.hideLoading()
                mView?.onCancelTripSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // A null errorCode skips the message lookup and passes null to showError.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }

    override fun getCancelationPolicy(tripId: String) {
        mView?.showLoading()
        repository.getCancelationPolicy(tripId, object : ResultListener<CancelationPolicyResponse> {
            override fun onSuccess(data: CancelationPolicyResponse) {
                mView?.hideLoading()
                // Hands the fee details to the view unchanged.
                mView?.onGettingCancelationPolicySuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
