/*
 * Pairs a canCancel flag, true by default, with an optional CurrentPolicy fee.
 */
package es.torsator.pidetaxi.entities

data class CancelationPolicyResponse(
    var canCancel: Boolean = true,
    var currentFee: CurrentPolicy? = null
)
