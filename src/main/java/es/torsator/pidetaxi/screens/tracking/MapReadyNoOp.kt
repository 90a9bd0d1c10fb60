/*
 * Shared Runnable whose run does nothing, for places that require a callback.
 */
package es.torsator.pidetaxi.screens.tracking

internal object MapReadyNoOp : Runnable by Runnable({ /* no op */ })
