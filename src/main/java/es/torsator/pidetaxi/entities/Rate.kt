/*
 * A rating's stars as a Float defaulting to 0, with optional notes.
 */
package es.torsator.pidetaxi.entities

data class Rate(var stars: Float = 0f, var notes: String? = null)
