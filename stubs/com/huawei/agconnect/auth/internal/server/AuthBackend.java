// Stand-in for the auth service: answers each request in-process from state shared by every AuthBackend.
package com.huawei.agconnect.auth.internal.server;

import android.text.TextUtils;

import com.huawei.agconnect.auth.internal.server.request.AnonymousSignInRequest;
import com.huawei.agconnect.auth.internal.server.request.BaseSignInRequest;
import com.huawei.agconnect.auth.internal.server.request.ClientTokenRequest;
import com.huawei.agconnect.auth.internal.server.request.CreateUserRequest;
import com.huawei.agconnect.auth.internal.server.request.DeleteUserRequest;
import com.huawei.agconnect.auth.internal.server.request.RefreshTokenRequest;
import com.huawei.agconnect.auth.internal.server.request.ResetPasswordRequest;
import com.huawei.agconnect.auth.internal.server.request.RevokeTokensRequest;
import com.huawei.agconnect.auth.internal.server.request.VerifyCodeRequest;
import com.huawei.agconnect.auth.internal.server.response.AnonymousSignInResponse;
import com.huawei.agconnect.auth.internal.server.response.BaseResponse;
import com.huawei.agconnect.auth.internal.server.response.CreateUserResponse;
import com.huawei.agconnect.auth.internal.server.response.TokenResponse;
import com.huawei.agconnect.auth.internal.server.response.VerifyCodeResponse;
import com.huawei.agconnect.auth.internal.user.UserInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.auth.TokenResultImpl;

import core.AppInstance;

import tasks.Task;
import tasks.TaskCompletionSource;

/**
 * Keeps accounts (by email, phone or provider token), anonymous users, verification codes (each
 * sent one lands in the account's outbox), access tokens with their expiry, refresh tokens and
 * client tokens. A request that it refuses gets an error response with one of the codes below.
 */
public class AuthBackend {
    public static final int MISSING_ARGUMENT = 40001;
    public static final int ACCOUNT_EXISTS = 40002;
    public static final int ACCOUNT_NOT_FOUND = 40003;
    public static final int WRONG_VERIFY_CODE = 40004;
    public static final int WRONG_PASSWORD = 40005;
    public static final int INVALID_TOKEN = 40006;

    /** Seconds an access token lives; verification codes live CODE_SECONDS. */
    public static volatile long accessTokenSeconds = 3600;
    static final long CODE_SECONDS = 300;
    static final int DEFAULT_INTERVAL = 30;

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, List<String>> OUTBOX = new HashMap<>();
    private static final Map<String, Long> CODES = new HashMap<>();
    private static final Map<String, Long> ACCESS_EXPIRY = new HashMap<>();
    private static final Map<String, Account> ACCESS = new HashMap<>();
    private static final Map<String, Account> REFRESH = new HashMap<>();

    private static final class Account {
        final String uid = UUID.randomUUID().toString();
        String email;
        String phone;
        String password;
        int provider;
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public AuthBackend(AppInstance instance) {
    }

    /**
     * The codes sent to an email or a phone ("+86-138…"), oldest first.
     */
    public static List<String> outbox(String account) {
        synchronized (LOCK) {
            return new ArrayList<>(OUTBOX.getOrDefault(account, Collections.emptyList()));
        }
    }

    /**
     * The real backend sends the request to the auth service and completes the task when the reply
     * arrives, but this stub answers under the lock on the calling thread. So the task it returns
     * is already complete, and a refusal comes back as a successful result with code and message
     * set on the response.
     */
    public <T extends BaseResponse> Task<T> post(Object request, Class<T> type) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        try {
            T response = type.getDeclaredConstructor().newInstance();
            synchronized (LOCK) {
                try {
                    answer(request, response);
                } catch (Refusal refusal) {
                    response.code = refusal.code;
                    response.message = refusal.getMessage();
                }
            }
            source.setResult(response);
        } catch (ReflectiveOperationException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private void answer(Object request, BaseResponse response) throws Refusal {
        long now = System.currentTimeMillis();
        if (request instanceof VerifyCodeRequest) {
            VerifyCodeRequest req = (VerifyCodeRequest) request;
            String account = require(req.email != null ? req.email : req.phone, "account");
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            CODES.put(account + "/" + code, now + CODE_SECONDS * 1000);
            OUTBOX.computeIfAbsent(account, key -> new ArrayList<>()).add(code);
            VerifyCodeResponse resp = (VerifyCodeResponse) response;
            resp.shortestInterval = String.valueOf(req.sendInterval > 0 ? req.sendInterval : DEFAULT_INTERVAL);
            resp.validityPeriod = String.valueOf(CODE_SECONDS);
        } else if (request instanceof CreateUserRequest) {
            CreateUserRequest req = (CreateUserRequest) request;
            String key = require(req.email != null ? req.email : req.phone, "account");
            if (ACCOUNTS.containsKey(key)) {
                throw new Refusal(ACCOUNT_EXISTS, "account already exists");
            }
            useCode(key, req.verifyCode);
            Account account = new Account();
            account.email = req.email;
            account.phone = req.phone;
            account.password = req.password;
            account.provider = req.email != null ? 12 : 11;
            ACCOUNTS.put(key, account);
            signIn(account, (CreateUserResponse) response, now);
        } else if (request instanceof ResetPasswordRequest) {
            ResetPasswordRequest req = (ResetPasswordRequest) request;
            Account account = find(require(req.account, "account"));
            require(req.password, "password");
            useCode(req.account, req.verifyCode);
            account.password = req.password;
        } else if (request instanceof AnonymousSignInRequest) {
            Account account = new Account();
            ACCOUNTS.put("anonymous/" + account.uid, account);
            AnonymousSignInResponse resp = (AnonymousSignInResponse) response;
            resp.uid = account.uid;
            resp.accessToken = issue(account, now);
            resp.refreshToken = refreshToken(account);
        } else if (request instanceof BaseSignInRequest) {
            signIn(signInAccount((BaseSignInRequest) request), (CreateUserResponse) response, now);
        } else if (request instanceof RevokeTokensRequest) {
            RevokeTokensRequest req = (RevokeTokensRequest) request;
            if (ACCESS.remove(req.accessToken) == null | REFRESH.remove(req.refreshToken) == null) {
                throw new Refusal(INVALID_TOKEN, "unknown token");
            }
        } else if (request instanceof DeleteUserRequest) {
            Account account = user(((DeleteUserRequest) request).accessToken, now);
            ACCOUNTS.values().removeIf(value -> value == account);
            ACCESS.values().removeIf(value -> value == account);
            REFRESH.values().removeIf(value -> value == account);
        } else if (request instanceof RefreshTokenRequest) {
            Account account = REFRESH.get(((RefreshTokenRequest) request).refreshToken);
            if (account == null) {
                throw new Refusal(INVALID_TOKEN, "invalid refresh token");
            }
            ((TokenResponse) response).accessToken = issue(account, now);
        } else if (request instanceof ClientTokenRequest) {
            ClientTokenRequest req = (ClientTokenRequest) request;
            require(req.clientId, "client id");
            require(req.clientSecret, "client secret");
            ((TokenResponse) response).accessToken = issue(null, now);
        } else {
            throw new Refusal(MISSING_ARGUMENT, "unknown request " + request);
        }
    }

    private Account signInAccount(BaseSignInRequest req) throws Refusal {
        if (req.provider != 11) {
            String key = req.provider + "/" + require(req.token, "token");
            Account account = ACCOUNTS.get(key);
            if (account == null) {
                account = new Account();
                account.provider = req.provider;
                ACCOUNTS.put(key, account);
            }
            return account;
        }
        String phone = require(req.phone, "phone");
        Account account = ACCOUNTS.get(phone);
        if (!TextUtils.isEmpty(req.verifyCode)) {
            if (account == null && req.autoCreateUser != 1) {
                throw new Refusal(ACCOUNT_NOT_FOUND, "account not found");
            }
            useCode(phone, req.verifyCode);
            if (account == null) {
                account = new Account();
                account.phone = phone;
                account.password = req.password;
                account.provider = 11;
                ACCOUNTS.put(phone, account);
            }
            return account;
        }
        account = find(phone);
        if (account.password == null || !account.password.equals(req.password)) {
            throw new Refusal(WRONG_PASSWORD, "wrong password");
        }
        return account;
    }

    private void signIn(Account account, CreateUserResponse response, long now) {
        UserInfo info = new UserInfo();
        info.uid = account.uid;
        info.email = account.email;
        info.phone = account.phone;
        info.passwordSetted = account.password == null ? 0 : 1;
        response.userInfo = info;
        response.accessToken = issue(account, now);
        response.refreshToken = refreshToken(account);
        response.providers = Collections.singletonList(account.provider);
    }

    private static String require(String value, String name) throws Refusal {
        if (TextUtils.isEmpty(value)) {
            throw new Refusal(MISSING_ARGUMENT, name + " missing");
        }
        return value;
    }

    private static Account find(String key) throws Refusal {
        Account account = ACCOUNTS.get(key);
        if (account == null) {
            throw new Refusal(ACCOUNT_NOT_FOUND, "account not found");
        }
        return account;
    }

    /**
     * A code sent to the account and still valid is used up; any other fails.
     */
    private static void useCode(String account, String code) throws Refusal {
        Long expiry = CODES.remove(account + "/" + require(code, "verify code"));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new Refusal(WRONG_VERIFY_CODE, "wrong or expired verify code");
        }
    }

    private static TokenResultImpl issue(Account account, long now) {
        String token = UUID.randomUUID().toString();
        if (account != null) {
            ACCESS.put(token, account);
            ACCESS_EXPIRY.put(token, now + accessTokenSeconds * 1000);
        }
        return new TokenResultImpl(accessTokenSeconds, now, 0L, token);
    }

    private static String refreshToken(Account account) {
        String token = UUID.randomUUID().toString();
        REFRESH.put(token, account);
        return token;
    }

    private static Account user(String accessToken, long now) throws Refusal {
        Account account = ACCESS.get(accessToken);
        if (account == null || ACCESS_EXPIRY.get(accessToken) < now) {
            throw new Refusal(INVALID_TOKEN, "invalid or expired access token");
        }
        return account;
    }
}
