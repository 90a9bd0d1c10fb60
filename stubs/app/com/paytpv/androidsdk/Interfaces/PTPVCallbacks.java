// Stand-in for the PayTPV (Paycomet) Android SDK's callback interfaces; only the members the app calls.
package com.paytpv.androidsdk.Interfaces;

import com.paytpv.androidsdk.Model.Basic.PTPVError;
import com.paytpv.androidsdk.Model.PTPVRequests.User.PTPVAddUser;
import com.paytpv.androidsdk.Model.PTPVRequests.User.PTPVInfoUser;

public interface PTPVCallbacks {

    interface AddUserResponse {
        void returnAddUserResponse(PTPVAddUser addUserResponse);

        void returnAddUserError(PTPVError error);
    }

    interface InfoUserResponse {
        void returnInfoUserResponse(PTPVInfoUser infoUserResponse);

        void returnInfoUserError(PTPVError error);
    }
}
