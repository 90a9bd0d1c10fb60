/*
 * Fetches the companies for a location through TaxiOnTheFlyRepo and reports the outcome to the
 * view. Subscriber list filtering is handed to SubscriberUtils.
 */
package es.torsator.pidetaxi.screens.taxionthefly

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CompaniesResponse
import es.torsator.pidetaxi.entities.Location
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.screens.subscriber.utils.SubscriberUtils

class TaxiOnTheFlyPresenter : BasePresenterImpl<TaxiOnTheFlyContract.View, TaxiOnTheFlyRepo>(), TaxiOnTheFlyContract.Presenter {

    override var repository = TaxiOnTheFlyRepo()

    override fun getCompanies(location: Location) {
        // A location without a latitude or longitude returns here: no request is made and the view
        // gets no callback.
        val latitude = location.latitude ?: return
        val longitude = location.longitude ?: return
        repository.getCompanies(latitude, longitude, object : ResultListener<CompaniesResponse> {
            override fun onSuccess(data: CompaniesResponse) {
                mView?.hideLoading()
                val companies = data.result
                // No company near the pickup offers it: the screen cannot book.
                if (companies.isNullOrEmpty()) mView?.onGettingCompaniesFailed()
                else mView?.onGettingCompaniesSuccess(companies)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // A failed request ends like an empty result, in onGettingCompaniesFailed; the
                // BusinessError is not passed on.
                mView?.onGettingCompaniesFailed()
            }
        })
    }

    /**
     * Filters down to subscribers that the stored user has activated; a null input gives an empty
     * list.
     */
    override fun updateSubscriberInfoList(subscriberInfoList: List<SubscriberDataAccount>?): List<SubscriberDataAccount>? =
        SubscriberUtils.updateSubscriberInfoList(subscriberInfoList)
}
