package com.huawei.agconnect.auth.internal.server.request;

/**
 * Sets a new password on an email (provider 12) or phone (provider 11) account with a verification
 * code sent to it.
 */
public class ResetPasswordRequest {
    public final String account;
    public final String verifyCode;
    public final String password;
    public final int provider;

    public ResetPasswordRequest(String account, String verifyCode, String password, int provider) {
        this.account = account;
        this.verifyCode = verifyCode;
        this.password = password;
        this.provider = provider;
    }
}
