package es.torsator.pidetaxi.base

/**
 * How a repo hands a result back to its presenter.
 */
interface ResultListener<T> {
    fun onSuccess(data: T)
    fun onError(businessError: BusinessError)
}
