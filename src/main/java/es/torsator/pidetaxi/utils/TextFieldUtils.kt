package es.torsator.pidetaxi.utils

import android.view.ViewGroup
import android.widget.EditText

object TextFieldUtils {

    /**
     * Empties every field of the form, nested ones included.
     */
    fun clearForm(v: ViewGroup) {
        for (i in 0 until v.childCount) {
            when (val child = v.getChildAt(i)) {
                is EditText -> child.setText("")
                is ViewGroup -> clearForm(child)
            }
        }
    }
}
