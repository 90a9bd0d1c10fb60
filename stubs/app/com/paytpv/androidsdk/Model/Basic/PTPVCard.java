// Stand-in for the PayTPV (Paycomet) Android SDK's card to tokenise: number, expiry ("MMYY") and CVV.
package com.paytpv.androidsdk.Model.Basic;

public class PTPVCard {

    private final String cardNumber;
    private final String expiryDate;
    private final String cvv;

    public PTPVCard(String cardNumber, String expiryDate, String cvv) {
        this.cardNumber = cardNumber;
        this.expiryDate = expiryDate;
        this.cvv = cvv;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getCvv() {
        return cvv;
    }
}
