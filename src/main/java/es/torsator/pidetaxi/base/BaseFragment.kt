package es.torsator.pidetaxi.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

/**
 * The base Fragment: inflates the layout its subclass gives, attaches the view to the presenter
 * while the view exists, and shows loading, errors and messages through the host BaseActivity.
 *
 * Subclasses give the layout either as `override val layout` or as `override fun getLayout()`:
 * each form defaults to the other, so overriding one of the two is enough. The JVM names keep the
 * two forms apart.
 */
@Suppress("INAPPLICABLE_JVM_NAME")
abstract class BaseFragment<V : BaseView, P : BasePresenter<in V>> : Fragment(), BaseView {

    abstract var mPresenter: P

    open val layout: Int
        @JvmName("layoutValue") get() = getLayout()

    @JvmName("layoutFun")
    open fun getLayout(): Int = layout

    private val baseActivity: BaseActivity<*, *>?
        get() = activity as? BaseActivity<*, *>

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mPresenter.attachView(this as V)
        return inflater.inflate(layout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPresenter.detachView()
    }

    override fun showLoading() {
        baseActivity?.showLoading()
    }

    override fun hideLoading() {
        baseActivity?.hideLoading()
    }

    override fun showError(message: Int?) {
        baseActivity?.showError(message)
    }

    override fun showError(message: String?) {
        baseActivity?.showError(message)
    }

    override fun showError(title: String?, message: String) {
        baseActivity?.showError(title, message)
    }

    override fun showMessage(message: String) {
        baseActivity?.showMessage(message)
    }

    override fun showMessage(message: Int?) {
        baseActivity?.showMessage(message)
    }
}
