/*
 * Contract of the tax-profile details screen: a plain view and a presenter that only attaches it.
 */
package es.torsator.pidetaxi.screens.taxprofile.details

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView

interface TaxProfileDetailsContract {

    interface View : BaseView

    interface Presenter : BasePresenter<View>
}
