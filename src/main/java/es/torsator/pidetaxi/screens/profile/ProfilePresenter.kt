package es.torsator.pidetaxi.screens.profile

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BaseRepo

/**
 * The screen reads its data from LocalStorage itself, so there is nothing to fetch.
 */
class ProfilePresenter : BasePresenterImpl<ProfileContract.View, BaseRepo>(), ProfileContract.Presenter {

    override var repository: BaseRepo = object : BaseRepo() {}
}
