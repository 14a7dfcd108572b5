/*
 * A signed-in user: the account fields, the provider it signed in with, and its access and refresh
 * tokens. The Builder fills one instance in place and build returns it; fromSignIn maps a sign-in
 * response through the Builder. getToken serves the cached access token while it is unexpired.
 * Otherwise it posts a RefreshTokenRequest through the default AppInstance's AuthBackend and, on
 * success, replaces the cached token, so later calls reuse the new one.
 */
package com.huawei.agconnect.auth.internal.user;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.TokenResult;
import com.huawei.agconnect.auth.internal.server.AuthBackend;
import com.huawei.agconnect.auth.internal.server.request.RefreshTokenRequest;
import com.huawei.agconnect.auth.internal.server.response.TokenResponse;
import com.huawei.agconnect.auth.internal.server.response.SignInResponse;

import java.util.List;

import app.auth.TokenResultImpl;

import core.AppInstance;

import tasks.Task;
import tasks.TaskCompletionSource;
import tasks.TaskExecutors;

/**
 * The signed-in user with its tokens, built by its Builder.
 */
public class AGConnectDefaultUser implements AGConnectUser {
    private String uid;
    private String email;
    private String phone;
    private boolean anonymous;
    /**
     * Set from the sign-in credential's provider.
     */
    private int providerId;
    private int passwordSetted;
    /**
     * A raw list of the provider ids that the service reports as linked.
     */
    private List providers;
    /**
     * Holds the token together with its issue timestamp and expiry period, which getToken compares
     * with the clock.
     */
    private TokenResultImpl accessToken;
    private String refreshToken;

    /**
     * A user from a sign-in response, signed in with the credential's provider.
     */
    public static AGConnectDefaultUser fromSignIn(SignInResponse response, AGConnectAuthCredential credential) {
        // If the response has no userInfo, uid, email, phone and passwordSetted stay unset,
        // because setUserInfo skips null.
        return new Builder().setUserInfo(response.getUserInfo()).setAccessToken(response.getAccessToken())
                .setRefreshToken(response.getRefreshToken()).setProviders(response.getProviders())
                .setProviderId(credential.getProvider()).build();
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public boolean isAnonymous() {
        return anonymous;
    }

    @Override
    public int getPasswordSetted() {
        return passwordSetted;
    }

    /**
     * The access token's string.
     */
    public String getAccessToken() {
        // Returns null when no token was set.
        return accessToken == null ? null : accessToken.getToken();
    }

    /**
     * The refresh token.
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Marks whether the account has a password.
     */
    public void setPasswordSetted(boolean passwordSet) {
        // Stores 1 or 0, the form that getPasswordSetted and UserInfo use.
        passwordSetted = passwordSet ? 1 : 0;
    }

    @Override
    public Task<TokenResult> getToken(boolean forceReload) {
        TaskCompletionSource<TokenResult> source = new TaskCompletionSource<>();
        // The field is read once, so the expiry check and the returned value use the same object
        // even if a refresh replaces the field meanwhile.
        TokenResultImpl current = accessToken;
        // The token is valid while now is earlier than timestamp plus expirePeriod seconds in
        // milliseconds. Example: timestamp 1,000,000 ms with expirePeriod 3600 stays cached until
        // 4,600,000 ms; at exactly that moment a refresh is sent.
        if (!forceReload && current != null
                && System.currentTimeMillis() < current.timestamp + current.expirePeriod * 1000) {
            source.setResult(current);
            return source.getTask();
        }
        // The request goes through the default AppInstance and carries this user's refresh token;
        // its callback runs on the default executor.
        new AuthBackend(AppInstance.getInstance()).post(new RefreshTokenRequest(refreshToken), TokenResponse.class)
                .addOnCompleteListener(TaskExecutors.defaultExecutor(), task -> {
                    // There are three outcomes. A transport failure passes its exception through,
                    // and a nonzero service code becomes an AGCAuthException with that code and
                    // message. Success stores and returns the new token.
                    if (!task.isSuccessful()) {
                        source.setException(task.getException());
                    } else if (!task.getResult().isSuccess()) {
                        source.setException(new AGCAuthException(task.getResult()));
                    } else {
                        accessToken = task.getResult().getAccessToken();
                        source.setResult(accessToken);
                    }
                });
        // Returns at once; the task completes when the cache check or the refresh callback sets
        // it.
        return source.getTask();
    }

    public static class Builder {
        /**
         * Every setter writes into this one object, and build returns it as is, so setters called
         * after build still change the built user.
         */
        private final AGConnectDefaultUser user = new AGConnectDefaultUser();

        public Builder setProviderId(int providerId) {
            user.providerId = providerId;
            return this;
        }

        public Builder setUid(String uid) {
            user.uid = uid;
            return this;
        }

        public Builder setProviders(List providers) {
            user.providers = providers;
            return this;
        }

        public Builder setAccessToken(TokenResultImpl accessToken) {
            user.accessToken = accessToken;
            return this;
        }

        /**
         * Copies four fields from the service's account description and leaves them untouched when
         * info is null.
         */
        public Builder setUserInfo(UserInfo info) {
            if (info != null) {
                user.uid = info.uid;
                user.email = info.email;
                user.phone = info.phone;
                user.passwordSetted = info.passwordSetted;
            }
            return this;
        }

        public Builder setAnonymous(boolean anonymous) {
            user.anonymous = anonymous;
            return this;
        }

        public AGConnectDefaultUser build() {
            return user;
        }

        public Builder setEmail(String email) {
            user.email = email;
            return this;
        }

        public Builder setRefreshToken(String refreshToken) {
            user.refreshToken = refreshToken;
            return this;
        }

        public Builder setPhone(String phone) {
            user.phone = phone;
            return this;
        }
    }
}
