package com.huawei.agconnect.auth;

import android.text.TextUtils;

/**
 * An email account to create: its email, a verification code sent to it, and an optional password.
 */
public class EmailUser {
    private final String email;
    private final String password;
    private final String verifyCode;

    public EmailUser(String email, String password, String verifyCode) {
        this.email = email;
        this.password = password;
        this.verifyCode = verifyCode;
    }

    /**
     * 0 when usable, else the code of the first missing value; needPassword asks for a password too.
     */
    public int verifyEmailUser(boolean needPassword) {
        if (TextUtils.isEmpty(email)) {
            return 203817223;
        }
        if (needPassword && TextUtils.isEmpty(password)) {
            return 203818068;
        }
        return TextUtils.isEmpty(verifyCode) ? 6 : 0;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getVerifyCode() {
        return verifyCode;
    }
}
