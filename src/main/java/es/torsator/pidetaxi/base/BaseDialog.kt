package es.torsator.pidetaxi.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window

/**
 * A dialog showing the layout its subclass gives; onCreate() runs once the layout is set.
 *
 * Subclasses give the layout either as `override val layout` or as `override fun getLayout()`:
 * each form defaults to the other, so overriding one of the two is enough. The JVM names keep the
 * two forms apart.
 */
@Suppress("INAPPLICABLE_JVM_NAME")
abstract class BaseDialog(context: Context) : Dialog(context) {

    open val layout: Int
        @JvmName("layoutValue") get() = getLayout()

    @JvmName("layoutFun")
    open fun getLayout(): Int = layout

    abstract fun onCreate()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(layout)
        // The window takes the screen's width: wrapped, it would squeeze the layout's match_parent fields.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        onCreate()
    }
}
