package com.huawei.agconnect.auth;

/**
 * What a user signs in with; the provider is the id the service knows the sign-in kind by.
 */
public abstract class AGConnectAuthCredential {
    public abstract int getProvider();
}
