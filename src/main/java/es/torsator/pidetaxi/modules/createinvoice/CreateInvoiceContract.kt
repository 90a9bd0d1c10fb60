package es.torsator.pidetaxi.modules.createinvoice

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.TaxData

interface CreateInvoiceContract {
    interface View : BaseView {
        fun onCreatingInvoiceSuccess(serviceId: String?)
    }

    interface Presenter : BasePresenter<View> {
        /**
         * Without taxData the invoice goes to the tax profile the backend already holds for the trip.
         */
        fun createInvoice(tripId: String, taxData: TaxData?)
    }
}
