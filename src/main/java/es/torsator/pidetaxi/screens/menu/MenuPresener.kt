package es.torsator.pidetaxi.screens.menu

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BaseRepo

/**
 * The menu has no data to fetch.
 */
class MenuPresener : BasePresenterImpl<MenuContract.View, BaseRepo>(), MenuContract.Presenter {

    override var repository: BaseRepo = object : BaseRepo() {}
}
