/*
 * Contract every presenter keeps: BaseFragment attaches in onCreateView and detaches in
 * onDestroyView.
 */
package es.torsator.pidetaxi.base

interface BasePresenter<V> {
    fun attachView(view: V)
    fun detachView()
}
