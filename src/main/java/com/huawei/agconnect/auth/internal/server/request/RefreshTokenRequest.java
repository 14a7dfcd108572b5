package com.huawei.agconnect.auth.internal.server.request;

/**
 * Asks for a new access token with a user's refresh token.
 */
public class RefreshTokenRequest {
    public final String refreshToken;

    public RefreshTokenRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
