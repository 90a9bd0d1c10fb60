// Stand-in for com.mukesh.OnOtpCompletionListener (the OTP entry view library, not served by any
// registry here): told by OtpView of a complete code.
package com.mukesh

interface OnOtpCompletionListener {
    fun onOtpCompleted(otp: String)
}
