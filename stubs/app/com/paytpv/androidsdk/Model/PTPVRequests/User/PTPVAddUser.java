// Stand-in for the PayTPV (Paycomet) Android SDK's answer to addUser: the user that now stands for the card.
package com.paytpv.androidsdk.Model.PTPVRequests.User;

import com.paytpv.androidsdk.Model.Basic.PTPVUser;

public class PTPVAddUser extends PTPVUser {

    public PTPVAddUser(String userId, String userToken) {
        super(userId, userToken);
    }
}
