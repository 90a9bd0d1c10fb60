/*
 * Enables or disables every EditText under a view group, walking nested groups recursively. Other
 * views, such as buttons, keep their state, and an empty group changes nothing.
 */
package es.torsator.pidetaxi.utils

import android.view.ViewGroup
import android.widget.EditText

object EditTextUtils {

    fun disableAllFields(v: ViewGroup) = setFieldsEnabled(v, false)

    fun enableAllFields(v: ViewGroup) = setFieldsEnabled(v, true)

    private fun setFieldsEnabled(v: ViewGroup, enabled: Boolean) {
        for (i in 0 until v.childCount) {
            when (val child = v.getChildAt(i)) {
                is EditText -> child.isEnabled = enabled
                is ViewGroup -> setFieldsEnabled(child, enabled)
            }
        }
    }
}
