/*
 * Settings contract: the view extends BaseView, and the presenter declares nothing.
 */
package es.torsator.pidetaxi.screens.settings

import es.torsator.pidetaxi.base.BaseView

interface SettingsContract {

    interface View : BaseView

    interface Presenter
}
