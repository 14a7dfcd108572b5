package com.huawei.agconnect.auth.internal.server.request;

import core.AppInstance;

/**
 * Creates an account by email or by phone (the other is null) with a verification code sent to it.
 */
public class CreateUserRequest {
    public final String email;
    public final String phone;
    public final String password;
    public final String verifyCode;

    public CreateUserRequest(AppInstance instance, String email, String phone, String password, String verifyCode) {
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.verifyCode = verifyCode;
    }
}
