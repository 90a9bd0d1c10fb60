/*
 * Describes one configurable parameter, whose optional listItems give its choices.
 */
package es.torsator.pidetaxi.entities

/**
 * Every field defaults to null, so an instance can be built with no arguments.
 */
data class CustomParams(
    var code: Int? = null,
    var description: String? = null,
    var defaultValue: String? = null,
    var type: String? = null,
    var requiered: String? = null,
    var listItems: List<Items>? = null
)
