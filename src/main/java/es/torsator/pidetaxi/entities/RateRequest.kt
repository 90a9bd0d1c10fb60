/*
 * A rating with whole-number stars, unlike Rate's Float, and optional notes.
 */
package es.torsator.pidetaxi.entities

class RateRequest {
    var stars: Int? = null
    var notes: String? = null
}
