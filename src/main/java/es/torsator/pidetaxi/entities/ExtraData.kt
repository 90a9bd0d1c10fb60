/*
 * Carries one optional activation-method string; null means no value was given.
 */
package es.torsator.pidetaxi.entities

data class ExtraData(
    var applicationActivationMethod: String?
)
