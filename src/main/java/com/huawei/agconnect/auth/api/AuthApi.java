package com.huawei.agconnect.auth.api;

import android.app.Activity;

import core.AppInstance;

/**
 * A third-party sign-in provider, registered by the app through AGConnectApi.
 */
public interface AuthApi {
    /**
     * The provider id, which is also the sign-in mode it serves.
     */
    int providerId();

    void login(Activity activity, AppInstance instance, AuthLoginListener listener);

    void logout();
}
