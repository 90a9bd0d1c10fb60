package es.torsator.pidetaxi.base

/**
 * What every screen shows; each member has a body, since some views (the push service, the
 * logout listener) implement a contract without these.
 */
interface BaseView {
    fun showLoading() {}
    fun hideLoading() {}
    fun showError(message: Int?) {}
    fun showError(message: String?) {}
    fun showError(title: String?, message: String) {}
    fun showMessage(message: String) {}
    fun showMessage(message: Int?) {}
}
