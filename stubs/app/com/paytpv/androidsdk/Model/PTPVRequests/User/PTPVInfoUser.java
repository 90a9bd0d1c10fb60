// Stand-in for the PayTPV (Paycomet) Android SDK's answer to infoUser: the masked number, brand and
// issuing country of a tokenised card.
package com.paytpv.androidsdk.Model.PTPVRequests.User;

public class PTPVInfoUser {

    private final String number;
    private final String cardBrand;
    private final String cardIso;

    public PTPVInfoUser(String number, String cardBrand, String cardIso) {
        this.number = number;
        this.cardBrand = cardBrand;
        this.cardIso = cardIso;
    }

    /** The masked card number: the first six and the last four digits, the rest as X. */
    public String getNumber() {
        return number;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    /** Null: the issuing country needs a BIN table, which this stand-in does not hold. */
    public String getCardIso() {
        return cardIso;
    }
}
