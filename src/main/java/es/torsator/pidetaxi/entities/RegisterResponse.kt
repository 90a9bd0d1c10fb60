/*
 * Holds only a nullable activation method string.
 */
package es.torsator.pidetaxi.entities

data class RegisterResponse(var activationMethod: String? = null)
