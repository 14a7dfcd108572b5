// Stand-in for a third-party sign-in provider: its login answers with the account, cancel or failure that the caller set.
package com.huawei.agconnect.auth.api;

import android.app.Activity;

import credential.ProviderCredential;

import core.AppInstance;

/**
 * Signs in as account (given to the service as the provider's token), or cancels when cancel is
 * set, or fails with failure when that is set; logout sets loggedOut.
 */
public class ProviderAuthApi implements AuthApi {
    private final int providerId;
    public volatile String account;
    public volatile boolean cancel;
    public volatile Exception failure;
    public volatile boolean loggedOut;

    public ProviderAuthApi(int providerId) {
        this.providerId = providerId;
    }

    @Override
    public int providerId() {
        return providerId;
    }

    @Override
    public void login(Activity activity, AppInstance instance, AuthLoginListener listener) {
        if (cancel) {
            listener.loginCancel();
        } else if (failure != null) {
            listener.loginFailure(failure);
        } else {
            listener.loginSuccess(new ProviderCredential(providerId, account));
        }
    }

    @Override
    public void logout() {
        loggedOut = true;
    }
}
