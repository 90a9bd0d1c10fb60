/*
 * An address part with long and short names and its type labels.
 */
package es.torsator.pidetaxi.entities

data class AddressComponent(
    var long_name: String? = null,
    var short_name: String? = null,
    var types: Collection<String> = ArrayList()
)
