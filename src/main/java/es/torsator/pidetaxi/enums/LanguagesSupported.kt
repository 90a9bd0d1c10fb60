/*
 * Lists the five supported languages, each holding its two-letter code.
 */
package es.torsator.pidetaxi.enums

enum class LanguagesSupported(var type: String) {
    SPANISH("es"),
    ENGLISH("en"),
    PORTUGUESE("pt"),
    GERMAN("de"),
    FRENCH("fr");
}
