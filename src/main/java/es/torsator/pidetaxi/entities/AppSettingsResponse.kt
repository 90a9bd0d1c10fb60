/*
 * Immutable settings: name, logo, payment methods and a nullable update flag.
 */
package es.torsator.pidetaxi.entities

data class AppSettingsResponse(val name: String, val logo: String, val paymentMethods: List<String>, val updateApp: Boolean?)
