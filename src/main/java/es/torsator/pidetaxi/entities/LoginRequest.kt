/*
 * Carries the email and password for a login, both required and mutable.
 */
package es.torsator.pidetaxi.entities

data class LoginRequest(
    var email: String,
    var password: String,
)
