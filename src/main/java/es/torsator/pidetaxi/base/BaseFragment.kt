package es.torsator.pidetaxi.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

/**
 * The base Fragment: inflates the layout its subclass gives, attaches the view to the presenter
 * while the view exists, and shows loading, errors and messages through the host activity (a BaseActivity).
 */
abstract class BaseFragment<V : BaseView, P : BasePresenter<in V>> : Fragment(), BaseView {

    abstract var mPresenter: P

    abstract fun getLayout(): Int

    private val hostView: BaseView?
        get() = activity as? BaseView

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mPresenter.attachView(this as V)
        return inflater.inflate(getLayout(), container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPresenter.detachView()
    }

    override fun showLoading() {
        hostView?.showLoading()
    }

    override fun hideLoading() {
        hostView?.hideLoading()
    }

    override fun showError(message: Int?) {
        hostView?.showError(message)
    }

    override fun showError(message: String?) {
        hostView?.showError(message)
    }

    override fun showError(title: String?, message: String) {
        hostView?.showError(title, message)
    }

    override fun showMessage(message: String) {
        hostView?.showMessage(message)
    }

    override fun showMessage(message: Int?) {
        hostView?.showMessage(message)
    }
}
