package com.huawei.agconnect.auth.internal.server.response;

import app.auth.TokenResultImpl;

/**
 * Answer to an anonymous sign-in: the new user's uid and tokens.
 */
public class AnonymousSignInResponse extends BaseResponse {
    public String uid;
    public TokenResultImpl accessToken;
    public String refreshToken;

    public String getUid() {
        return uid;
    }

    public TokenResultImpl getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
