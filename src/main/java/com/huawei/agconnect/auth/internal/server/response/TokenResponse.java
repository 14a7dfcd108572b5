package com.huawei.agconnect.auth.internal.server.response;

import app.auth.TokenResultImpl;

/**
 * Answer to a refresh or client token request.
 */
public class TokenResponse extends BaseResponse {
    public TokenResultImpl accessToken;

    public TokenResultImpl getAccessToken() {
        return accessToken;
    }
}
