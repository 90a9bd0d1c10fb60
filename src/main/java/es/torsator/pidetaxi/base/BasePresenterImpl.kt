/*
 * Holds a nullable view between attachView and detachView; detaching also disposes the
 * subscriptions the repository tracks.
 */
package es.torsator.pidetaxi.base

abstract class BasePresenterImpl<V : BaseView, T : BaseRepo> : BasePresenter<V> {

    var mView: V? = null

    override fun attachView(view: V) {
        mView = view
    }

    override fun detachView() {
        mView = null
        repository.unsubscribe()
    }

    protected abstract var repository: T
}
