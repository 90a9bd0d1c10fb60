/*
 * Mutable holder for a dispatcher endpoint, its credentials, company and configuration ids, and
 * preferences.
 */
package es.torsator.pidetaxi.entities

data class DispatcherConfig(
    var url: String,
    var username: String,
    var password: String,
    var companyId: Int,
    var configurationId: Int,
    var preferences: List<Preference>
)
