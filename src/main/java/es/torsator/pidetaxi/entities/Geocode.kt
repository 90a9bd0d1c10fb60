/*
 * Every field has a default, so Kotlin creates a no-argument constructor and fields absent from
 * the input keep these defaults.
 */
package es.torsator.pidetaxi.entities

data class Geocode(
        var types: Collection<String> = arrayListOf(),
        var formatted_address: String = "",
        var address_components: Collection<AddressComponent> = arrayListOf(),
        var geometry: Geometry? = null
)
