package es.torsator.pidetaxi.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window

/**
 * A dialog showing the layout its subclass gives; onCreate() runs once the layout is set.
 */
abstract class BaseDialog(context: Context) : Dialog(context) {

    abstract fun getLayout(): Int

    abstract fun onCreate()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(getLayout())
        // The window takes the screen's width: wrapped, it would squeeze the layout's match_parent fields.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        onCreate()
    }
}
