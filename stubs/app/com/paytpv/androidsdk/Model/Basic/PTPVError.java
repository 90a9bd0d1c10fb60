// Stand-in for the PayTPV (Paycomet) Android SDK's error answer: the error code as text.
package com.paytpv.androidsdk.Model.Basic;

public class PTPVError {

    private final String error;

    public PTPVError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
