package com.huawei.agconnect.core.service.auth;

/**
 * What happened to the signed-in user's token.
 */
public enum TokenSnapshot$State {
    SIGNED_IN,
    SIGNED_OUT
}
