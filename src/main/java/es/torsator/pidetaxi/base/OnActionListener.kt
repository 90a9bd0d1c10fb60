package es.torsator.pidetaxi.base

/**
 * A row's action; actionType is one of Constant's action* values.
 */
interface OnActionListener<T> {
    fun onAction(data: T, actionType: String = "")
}
