// Stand-in for the PayTPV (Paycomet) Android SDK's tokenised user: the id and token that stand for a card.
package com.paytpv.androidsdk.Model.Basic;

public class PTPVUser {

    private final String userId;
    private final String userToken;

    public PTPVUser(String userId, String userToken) {
        this.userId = userId;
        this.userToken = userToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserToken() {
        return userToken;
    }
}
