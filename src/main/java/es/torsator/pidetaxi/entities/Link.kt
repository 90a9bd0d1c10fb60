/*
 * Immutable link record whose href, rel and method are all required strings.
 */
package es.torsator.pidetaxi.entities

data class Link(
    val href: String,
    val rel: String,
    val method: String
){}
