package es.torsator.pidetaxi.screens.profile.editprofile.languages

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BaseView

/**
 * The languages come from BuildConfig.TRANSLATION_ARRAY, so there is nothing to fetch.
 */
class LanguagesPresenter : BasePresenterImpl<BaseView, BaseRepo>() {

    override var repository: BaseRepo = object : BaseRepo() {}
}
