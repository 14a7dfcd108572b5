package com.huawei.agconnect.auth.internal.server.request;

/**
 * A sign-in request: the provider, and the provider's token or the phone with a password or code.
 */
public class BaseSignInRequest {
    public int provider;
    public String token;
    public String phone;
    public String password;
    public String verifyCode;
    public int autoCreateUser;

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    /**
     * 1: a phone account that a verification code signs in to is created when missing.
     */
    public void setAutoCreateUser(int autoCreateUser) {
        this.autoCreateUser = autoCreateUser;
    }
}
