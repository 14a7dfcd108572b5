package com.huawei.agconnect.auth.internal.server.response;

import com.huawei.agconnect.auth.internal.user.UserInfo;

import java.util.List;

import app.auth.TokenResultImpl;

/**
 * Answer to creating an account: the account, its tokens and the providers linked to it.
 */
public class CreateUserResponse extends BaseResponse {
    public UserInfo userInfo;
    public TokenResultImpl accessToken;
    public String refreshToken;
    public List<Integer> providers;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public TokenResultImpl getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public List<Integer> getProviders() {
        return providers;
    }
}
