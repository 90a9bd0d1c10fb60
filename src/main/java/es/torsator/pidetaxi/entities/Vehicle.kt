/*
 * Holds a vehicle's status, coordinates and Long date; only id is nullable and defaults to null.
 */
package es.torsator.pidetaxi.entities

data class Vehicle (
    val id: String? = null,
    val description: String,
    val status: String,
    val lat: Double,
    val long: Double,
    val date: Long
)
