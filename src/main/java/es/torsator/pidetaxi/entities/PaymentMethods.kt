/*
 * A payment type and its description, with a nullable list of vehicle preferences.
 */
package es.torsator.pidetaxi.entities

data class PaymentMethods(
    var type: String? = null,
    var description: String? = null,
    var vehiclesPreference: List<Preference>? = null
)
