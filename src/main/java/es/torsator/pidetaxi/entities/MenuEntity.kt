/*
 * Holds a single required, mutable name string.
 */
package es.torsator.pidetaxi.entities

data class MenuEntity(
    var name: String,

){}
