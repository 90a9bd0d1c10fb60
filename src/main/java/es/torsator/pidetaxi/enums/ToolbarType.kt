/*
 * Six toolbar variants; they carry no values, so only their names and order identify them.
 */
package es.torsator.pidetaxi.enums

enum class ToolbarType {
    NONE,
    HOME,
    NORMAL,
    NORMAL_WITH_CALL,
    NO_TOOLBAR,
    TRANSPARENT_BACK
}
