/*
 * Holds the current, new and confirming password strings, each non-null in Kotlin.
 */
package es.torsator.pidetaxi.entities

data class ChangePasswordRequest(
    var currentPassword: String,
    var newPassword: String,
    var confirmPassword: String
)
