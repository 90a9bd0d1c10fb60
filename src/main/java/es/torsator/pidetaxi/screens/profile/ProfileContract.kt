/*
 * The profile screen's view and presenter declare nothing beyond BaseView.
 */
package es.torsator.pidetaxi.screens.profile

import es.torsator.pidetaxi.base.BaseView

interface ProfileContract {

    interface View : BaseView

    interface Presenter
}
