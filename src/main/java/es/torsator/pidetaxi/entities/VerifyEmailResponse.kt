/*
 * Read-only result of an email check: validity, activation method and user status code.
 */
package es.torsator.pidetaxi.entities

data class VerifyEmailResponse(
    val valid: Boolean,
    val applicationActivationMethod: String,
    val userStatus: Int
)
