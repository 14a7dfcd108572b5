/*
 * Holds the user handed back by the sign-in and sign-up tasks, which getUser returns unchanged.
 */
package app.auth;

import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.SignInResult;

public class SignInResultImpl implements SignInResult {
    public AGConnectUser user;

    public SignInResultImpl(AGConnectUser agConnectUser) {
        this.user = agConnectUser;
    }

    @Override
    public AGConnectUser getUser() {
        return this.user;
    }
}
