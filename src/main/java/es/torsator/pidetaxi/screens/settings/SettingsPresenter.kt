package es.torsator.pidetaxi.screens.settings

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BaseRepo

/**
 * The screen reads its data from LocalStorage itself, so there is nothing to fetch.
 */
class SettingsPresenter : BasePresenterImpl<SettingsContract.View, BaseRepo>(), SettingsContract.Presenter {

    override var repository: BaseRepo = object : BaseRepo() {}
}
