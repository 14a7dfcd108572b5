package com.huawei.agconnect.auth.internal.server.response;

/**
 * Answer to a sign-in: the same values as CreateUserResponse's.
 */
public class SignInResponse extends CreateUserResponse {
}
