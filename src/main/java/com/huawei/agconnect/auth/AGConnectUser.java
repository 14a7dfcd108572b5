package com.huawei.agconnect.auth;

import tasks.Task;

/**
 * A signed-in user.
 */
public interface AGConnectUser {
    String getUid();

    String getEmail();

    String getPhone();

    boolean isAnonymous();

    /**
     * 1 when the account has a password, else 0.
     */
    int getPasswordSetted();

    /**
     * The user's access token; a fresh one from the service when forceReload is set or it has expired.
     */
    Task<TokenResult> getToken(boolean forceReload);
}
