/*
 * The menu's view and presenter declare nothing beyond BaseView.
 */
package es.torsator.pidetaxi.screens.menu

import es.torsator.pidetaxi.base.BaseView

interface MenuContract {

    interface View : BaseView

    interface Presenter
}
