/*
 * A text view that resets its typeface to the default after construction, replacing any font set
 * by layout attributes or styles.
 */
package es.torsator.pidetaxi.customcomponents.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class PideTaxiTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        this.typeface = Typeface.DEFAULT
    }
}
