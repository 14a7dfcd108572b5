/*
 * The callback through which a provider's login reports a credential, a failure or a cancel.
 */
package com.huawei.agconnect.auth.api;

import com.huawei.agconnect.auth.AGConnectAuthCredential;

public interface AuthLoginListener {
    void loginSuccess(AGConnectAuthCredential credential);

    void loginFailure(Exception e);

    void loginCancel();
}
