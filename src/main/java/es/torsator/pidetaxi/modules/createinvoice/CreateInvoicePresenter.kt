/*
 * Builds an invoice request from optional tax data and runs it with loading shown. The view then
 * gets the returned service id or an error message.
 */
package es.torsator.pidetaxi.modules.createinvoice

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CreateInvoiceRequest
import es.torsator.pidetaxi.entities.CreateInvoiceResponse
import es.torsator.pidetaxi.entities.TaxData

class CreateInvoicePresenter : BasePresenterImpl<CreateInvoiceContract.View, CreateInvoiceRepo>(), CreateInvoiceContract.Presenter {

    override var repository = CreateInvoiceRepo()

    override fun createInvoice(tripId: String, taxData: TaxData?) {
        // Only taxId and country are copied, so null taxData leaves both null. Likewise, TaxData
        // with only businessName set yields a request whose two fields are null.
        val request = CreateInvoiceRequest().apply {
            taxId = taxData?.taxId
            country = taxData?.country
        }
        mView?.showLoading()
        repository.createInvoice(tripId, request, object : ResultListener<CreateInvoiceResponse> {
            override fun onSuccess(data: CreateInvoiceResponse) {
                mView?.hideLoading()
                // serviceId may be null and is passed on as is.
                mView?.onCreatingInvoiceSuccess(data.serviceId)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }
}
