/*
 * Builds and shows the dialogs that confirm a trip cancellation. When a policy with a fee applies,
 * showCancelationPolicyDialogWithFee turns the fee and optional expiry time into a message with
 * bold parts, passes it to DialogUtils for a confirmation dialog, and schedules that dialog to
 * close itself when the policy expires. The other two entry points show a plain yes/no question
 * through DialogUtils with no fee text. The user's choice reaches the caller only through the
 * ConfirmationDialogListener it passes in.
 */
package es.torsator.pidetaxi.utils

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.entities.CurrentPolicy
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils
import java.util.Calendar

object CancelUtils{

    /**
     * Create a SpannableString for a [CurrentPolicy] object
     * @param currentFee
     * @param context
     */
    fun createSpannableStringForCancelationPolicyDialog(currentFee: CurrentPolicy, context: Context): SpannableString? {
        // The amount text is the raw amount, the symbol from CurrencyUtils, a space and the ISO
        // code; with a symbol such as "€" this gives "5€ EUR", 6 characters.
        val amount: String = currentFee.amount + CurrencyUtils.checkAndGetCurrencySymbol(currentFee.currency,context) + " " + currentFee.currencyIso
        // Null when the policy has no expiry, which selects the single-line message below.
        val date:String? = currentFee.expiryDate?.let { DateUtils.longToStringHourMinuteFormat(timeInMillis = it, context) }

        //Cancelation fee string
        val cancelFeeNormal:String = context.getString(R.string.cancelation_fee_string)

        //Cancelation fee expiration string
        val cancelFeeHint: String = context.getString(R.string.cancelationFeeHintString)

        // Offsets follow the layout "<fee label> <amount>\n<hint> <date>", and the +1 skips the
        // space after the label. Example: a 16-character label, amount "5€ EUR", a 10-character
        // hint and date "3:30 PM" give a fee span of 17..24 and a date span of 35..42.
        val startIndexCancelFee = (cancelFeeNormal.length + 1)

        // The end reaches one character past the amount, which is the newline in the two-line
        // message; the single-line branch subtracts it again because nothing follows the amount
        // there.
        val endIndexCancelFee = startIndexCancelFee + amount.length + 1

        val startIndexDate = endIndexCancelFee + cancelFeeHint.length + 1

        val endIndexDate = startIndexDate + date.toString().length

        return if (date != null) {
            val spanString = SpannableString("$cancelFeeNormal $amount\n$cancelFeeHint $date")
            //Just cancelation fee
            spanString.setSpan(StyleSpan(Typeface.BOLD), startIndexCancelFee, endIndexCancelFee, 0)

            //Expiration date
            spanString.setSpan(StyleSpan(Typeface.BOLD), startIndexDate, endIndexDate, 0)
            spanString
        } else {
            val spanString = SpannableString("$cancelFeeNormal $amount")

            //Just cancelation fee
            spanString.setSpan(StyleSpan(Typeface.BOLD), startIndexCancelFee, endIndexCancelFee - 1, 0)
            spanString
        }
    }

    /**
     * Create a handler to dismiss [AlertDialog] when policy expires
     * @param dialog
     * @param expiryDate
     */
    fun autoDismissDialogWhenPolicyExpires(dialog: AlertDialog?, expiryDate: Long) {
        // A Handler built with no argument binds to the calling thread's Looper, so this must be
        // called from a thread that has one, normally the main thread.
        val handler = Handler()
        val runnable = Runnable {
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
        }
        val calendar = Calendar.getInstance()
        // The delay is the time left until expiry, and postDelayed treats a negative delay as
        // zero. The runnable is never removed, so it can run after the dialog was already closed,
        // which is why it checks isShowing first.
        handler.postDelayed(runnable, (expiryDate - calendar.timeInMillis))
    }


    fun showCancelationPolicyDialogWithFee(currentFee: CurrentPolicy, context: Context, confirmationDialogListener: ConfirmationDialogListener){
        val stringWithFee = createSpannableStringForCancelationPolicyDialog(currentFee,context)

        val alertDialog = DialogUtils.buildConfirmationDialogForCancelationPolicy(context, stringWithFee, R.string.btn_dont_cancel, R.string.cancel, confirmationDialogListener)

        // Auto-dismiss is scheduled only when the policy carries an expiry time.
        currentFee.expiryDate?.let { autoDismissDialogWhenPolicyExpires(alertDialog, it) }


    }

    /**
     * Shows the same message and buttons as showCancelDialogWithListener below.
     */
    fun showCancelationPolicyDialogWithListener(context: Context, confirmationDialogListener: ConfirmationDialogListener) {

        DialogUtils.showConfirmationDialog(context, R.string.msg_are_you_sure_to_cancel_trip, R.string.btn_no, R.string.btn_yes, confirmationDialogListener)
    }

    fun showCancelDialogWithListener(context: Context, confirmationDialogListener: ConfirmationDialogListener) {

        DialogUtils.showConfirmationDialog(context, R.string.msg_are_you_sure_to_cancel_trip, R.string.btn_no, R.string.btn_yes, confirmationDialogListener)
    }

}
