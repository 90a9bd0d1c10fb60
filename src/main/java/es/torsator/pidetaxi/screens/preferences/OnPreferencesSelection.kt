/*
 * Receives the chosen preferences, which may be null, together with the note text.
 */
package es.torsator.pidetaxi.screens.preferences

import es.torsator.pidetaxi.entities.Preference

interface OnPreferencesSelection {
    fun onPreferencesSelected(preferences: List<Preference>?, notes: String)
}
