/*
 * Wraps a single non-null User in a data class.
 */
package es.torsator.pidetaxi.entities

data class UserResponse(var user: User)
