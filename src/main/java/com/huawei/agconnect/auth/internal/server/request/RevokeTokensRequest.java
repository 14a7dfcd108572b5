/*
 * The body of a sign-out revoke call, carrying both tokens. Its public fields stay null until
 * their setters run.
 */
package com.huawei.agconnect.auth.internal.server.request;

/**
 * Revokes a user's tokens at sign-out.
 */
public class RevokeTokensRequest {
    public String accessToken;
    public String refreshToken;

    public void setBodyAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
