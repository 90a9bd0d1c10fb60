/*
 * Lets a subclass handle text edits through one method that receives the whole current text as a
 * String.
 */
package es.torsator.pidetaxi.customcomponents.watchers

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that only reports the new text.
 */
abstract class CustomTextWatcher : TextWatcher {

    abstract fun onTextChanged(text: String)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Kotlin turns a null sequence into the text "null".
        onTextChanged(s.toString())
    }

    override fun afterTextChanged(s: Editable?) {}
}
