// Stand-in for com.mukesh.OtpView (the OTP entry view library, not served by any registry here):
// a numeric EditText for a code of itemCount digits that tells its listener once the code is
// complete.
package com.mukesh

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

class OtpView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private val itemCount = 4
    private var otpCompletionListener: OnOtpCompletionListener? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(itemCount))
    }

    fun setOtpCompletionListener(otpCompletionListener: OnOtpCompletionListener?) {
        this.otpCompletionListener = otpCompletionListener
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Called from the super constructor too, before the fields are set: the listener is null then.
        if (text != null && text.length == itemCount) {
            otpCompletionListener?.onOtpCompleted(text.toString())
        }
    }
}
