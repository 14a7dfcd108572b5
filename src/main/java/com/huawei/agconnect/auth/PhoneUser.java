package com.huawei.agconnect.auth;

import android.text.TextUtils;

import util.AuthUtils;

/**
 * A phone account to create: its number, a verification code sent to it, and an optional password.
 */
public class PhoneUser {
    private final String countryCode;
    private final String phoneNumber;
    private final String password;
    private final String verifyCode;

    public PhoneUser(String countryCode, String phoneNumber, String password, String verifyCode) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.verifyCode = verifyCode;
    }

    /**
     * 0 when usable, else the code of the first missing value; needPassword asks for a password too.
     */
    public int verifyPhoneUser(boolean needPassword) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return 8;
        }
        if (needPassword && TextUtils.isEmpty(password)) {
            return 203818068;
        }
        return TextUtils.isEmpty(verifyCode) ? 7 : 0;
    }

    /**
     * The number as the service knows it, formatted with its country code.
     */
    public String getPhone() {
        return AuthUtils.formatPhoneNumber(countryCode, phoneNumber);
    }

    public String getPassword() {
        return password;
    }

    public String getVerifyCode() {
        return verifyCode;
    }
}
