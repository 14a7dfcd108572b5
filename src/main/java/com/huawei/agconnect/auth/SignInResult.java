/*
 * The result of a sign-in or account creation: the signed-in user.
 */
package com.huawei.agconnect.auth;

public interface SignInResult {
    AGConnectUser getUser();
}
