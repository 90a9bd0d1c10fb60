/*
 * Contract for showing locations; view and presenter add nothing to BaseView and BasePresenter.
 */
package es.torsator.pidetaxi.screens.searchlocation.google.show

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView

interface ShowLocationContract {
    interface View : BaseView

    interface Presenter : BasePresenter<View>
}
