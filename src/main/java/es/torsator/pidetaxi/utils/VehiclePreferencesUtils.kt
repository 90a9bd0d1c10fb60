/*
 * Joins the preference names with ", ", so [A, null-named, B] gives "A, B"; a null or empty list
 * gives "".
 */
package es.torsator.pidetaxi.utils

import es.torsator.pidetaxi.entities.Preference

object VehiclePreferencesUtils {

    fun getVehiclePreferencesCommaSeperated(list: List<Preference>?): String {
        return list.orEmpty().mapNotNull { it.name }.joinToString(", ")
    }
}
