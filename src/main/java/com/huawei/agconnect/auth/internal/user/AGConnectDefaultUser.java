package com.huawei.agconnect.auth.internal.user;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.TokenResult;
import com.huawei.agconnect.auth.internal.server.AuthBackend;
import com.huawei.agconnect.auth.internal.server.request.RefreshTokenRequest;
import com.huawei.agconnect.auth.internal.server.response.TokenResponse;
import com.huawei.agconnect.auth.internal.server.response.f_2;

import java.util.List;

import app.auth.TokenResultImpl;

import core.AppInstance;

import tasks.Task;
import tasks.TaskCompletionSource;
import tasks.TaskExecutors;

/**
 * The signed-in user with its tokens, built by u_2.
 */
public class AGConnectDefaultUser implements AGConnectUser {
    private String uid;
    private String email;
    private String phone;
    private boolean anonymous;
    private int providerId;
    private int passwordSetted;
    private List providers;
    private TokenResultImpl accessToken;
    private String refreshToken;

    /**
     * A user from a sign-in response, signed in with the credential's provider.
     */
    public static AGConnectDefaultUser b(f_2 response, AGConnectAuthCredential credential) {
        return new u_2().e(response.getUserInfo()).d(response.getAccessToken()).i(response.getRefreshToken())
                .c(response.getProviders()).a(credential.getProvider()).g();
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
    public String d() {
        return accessToken == null ? null : accessToken.getToken();
    }

    /**
     * The refresh token.
     */
    public String q() {
        return refreshToken;
    }

    /**
     * Marks whether the account has a password.
     */
    public void m(boolean passwordSet) {
        passwordSetted = passwordSet ? 1 : 0;
    }

    @Override
    public Task<TokenResult> getToken(boolean forceReload) {
        TaskCompletionSource<TokenResult> source = new TaskCompletionSource<>();
        TokenResultImpl current = accessToken;
        if (!forceReload && current != null
                && System.currentTimeMillis() < current.timestamp + current.expirePeriod * 1000) {
            source.setResult(current);
            return source.getTask();
        }
        new AuthBackend(AppInstance.getInstance()).post(new RefreshTokenRequest(refreshToken), TokenResponse.class)
                .addOnCompleteListener(TaskExecutors.defaultExecutor(), task -> {
                    if (!task.isSuccessful()) {
                        source.setException(task.getException());
                    } else if (!task.getResult().isSuccess()) {
                        source.setException(new AGCAuthException(task.getResult()));
                    } else {
                        accessToken = task.getResult().getAccessToken();
                        source.setResult(accessToken);
                    }
                });
        return source.getTask();
    }

    /**
     * Builder: a provider id, b uid, c providers, d access token, e user info, f anonymous, g build,
     * h email, i refresh token, j phone.
     */
    public static class u_2 {
        private final AGConnectDefaultUser user = new AGConnectDefaultUser();

        public u_2 a(int providerId) {
            user.providerId = providerId;
            return this;
        }

        public u_2 b(String uid) {
            user.uid = uid;
            return this;
        }

        public u_2 c(List providers) {
            user.providers = providers;
            return this;
        }

        public u_2 d(TokenResultImpl accessToken) {
            user.accessToken = accessToken;
            return this;
        }

        public u_2 e(UserInfo info) {
            if (info != null) {
                user.uid = info.uid;
                user.email = info.email;
                user.phone = info.phone;
                user.passwordSetted = info.passwordSetted;
            }
            return this;
        }

        public u_2 f(boolean anonymous) {
            user.anonymous = anonymous;
            return this;
        }

        public AGConnectDefaultUser g() {
            return user;
        }

        public u_2 h(String email) {
            user.email = email;
            return this;
        }

        public u_2 i(String refreshToken) {
            user.refreshToken = refreshToken;
            return this;
        }

        public u_2 j(String phone) {
            user.phone = phone;
            return this;
        }
    }
}
