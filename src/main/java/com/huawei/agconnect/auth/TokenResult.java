package com.huawei.agconnect.auth;

public interface TokenResult {
    String getToken();

    /**
     * Seconds the token stays valid from its issue.
     */
    long getExpirePeriod();
}
