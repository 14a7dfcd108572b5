package com.huawei.agconnect.auth.internal.server.request;

/**
 * Deletes the account that the access token belongs to.
 */
public class DeleteUserRequest {
    public String accessToken;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
