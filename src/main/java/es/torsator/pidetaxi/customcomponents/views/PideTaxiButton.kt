/*
 * A button that, once built, always uses the default typeface and the primary colour for its text,
 * replacing any font or colour from layout attributes.
 */
package es.torsator.pidetaxi.customcomponents.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import es.torsator.pidetaxi.R

class PideTaxiButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    init {
        this.typeface = Typeface.DEFAULT
        this.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
    }
}
