/*
 * Declares the points-of-interest screen: the presenter pages a company's POIs, and the view gets
 * each page or, when there are none at all, an empty state.
 */
package es.torsator.pidetaxi.screens.poi

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.POI

interface POIContract {
    interface View : BaseView {
        fun onGettingPOISuccess(poiPLaces: ListBaseResponse<MutableList<POI>>)
        fun showEmptyStateView()
    }

    interface Presenter : BasePresenter<View> {
        /**
         * Loads one page (1-based) of the company's points of interest.
         */
        fun getPOI(companyId: String, page: Int)
    }
}
