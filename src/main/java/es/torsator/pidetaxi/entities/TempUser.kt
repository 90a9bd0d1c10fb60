/*
 * Holds only a nullable e-mail, nothing else about the user.
 */
package es.torsator.pidetaxi.entities

data class TempUser(var email: String? = null)
