/*
 * Builds and shows AlertDialogs whose texts come from string resources or plain strings. The
 * confirmation variants take a required negative listener and an optional positive one, and tint
 * the negative button red after showing, because AlertDialog only returns its buttons once the
 * dialog exists. The single-button variants offer an OK button, some of them running a listener on
 * it, and skip showing when the Activity is finishing.
 */
package es.torsator.pidetaxi.utils.views

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.SpannableString
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import es.torsator.pidetaxi.R

/**
 * Util class to show Dialogs.
 */
object DialogUtils {
    /**
     * message, posBtnText and negBtnText are string resource ids. When
     * positiveConfirmationDialogListener is null, the positive button only closes the dialog.
     */
    fun showConfirmationDialog(context: Context, message: Int, posBtnText: Int, negBtnText: Int, negativeConfirmationDialogListener: ConfirmationDialogListener, positiveConfirmationDialogListener: ConfirmationDialogListener? = null) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(context.getString(message))
        builder.setPositiveButton(context.getString(posBtnText)) { _, _ ->
            positiveConfirmationDialogListener?.onClick()
        }
        builder.setNegativeButton(context.getString(negBtnText)) { _, _ ->
            negativeConfirmationDialogListener.onClick()
        }

        builder.show().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.red))
    }

    /**
     * Same buttons and red negative tint as showConfirmationDialog, but takes a styled
     * SpannableString message and returns the shown dialog so the caller can dismiss it later.
     */
    fun buildConfirmationDialogForCancelationPolicy(context: Context, message: SpannableString?, posBtnText: Int, negBtnText: Int, negativeConfirmationDialogListener: ConfirmationDialogListener, positiveConfirmationDialogListener: ConfirmationDialogListener? = null): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setPositiveButton(context.getString(posBtnText)) { _, _ ->
            positiveConfirmationDialogListener?.onClick()
        }
        builder.setNegativeButton(context.getString(negBtnText)) { _, _ ->
            negativeConfirmationDialogListener.onClick()
        }

        val dialog = builder.create()
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.red))
        return dialog
    }

    fun showDialog(context: Context, message: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
            .setPositiveButton(context.getString(R.string.btn_ok)) { _, _ -> }

        // The cast requires context to be an Activity, and any other Context throws
        // ClassCastException. When the Activity is finishing, nothing is shown and the message is
        // dropped.
        if (!(context as Activity).isFinishing) {
            builder.show()
        }
    }

    fun showDialogWithAction(context: Context, message: String, confirmationDialogListener: ConfirmationDialogListener) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
            .setPositiveButton(context.getString(R.string.btn_ok)) { _, _ ->
                confirmationDialogListener.onClick()
            }

        // Same Activity cast and finishing check as showDialog, so the listener never runs if the
        // dialog was not shown.
        if (!(context as Activity).isFinishing) {
            builder.show()
        }
    }

    fun showDialogWithActionNotCancelable(context: Context, message: String, confirmationDialogListener: ConfirmationDialogListener) {
        val builder = AlertDialog.Builder(context)
        // Back presses and outside touches do not close this dialog, so OK, which runs the
        // listener, is the only way the user can dismiss it.
        builder.setCancelable(false)
        builder.setMessage(message)
            .setPositiveButton(context.getString(R.string.btn_ok)) { _, _ ->
                confirmationDialogListener.onClick()
            }

        if (!(context as Activity).isFinishing) {
            builder.show()
        }
    }
}
