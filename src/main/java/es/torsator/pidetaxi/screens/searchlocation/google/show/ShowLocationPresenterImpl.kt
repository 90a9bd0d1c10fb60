package es.torsator.pidetaxi.screens.searchlocation.google.show

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.screens.searchlocation.google.search.SearchLocationRepo

/**
 * The list fragment only shows what the search screen hands it, so its presenter makes no calls.
 */
class ShowLocationPresenterImpl : BasePresenterImpl<ShowLocationContract.View, SearchLocationRepo>(), ShowLocationContract.Presenter {
    override var repository = SearchLocationRepo()
}
