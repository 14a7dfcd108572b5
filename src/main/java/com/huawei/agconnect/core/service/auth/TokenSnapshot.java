package com.huawei.agconnect.core.service.auth;

/**
 * A change of the signed-in user's token.
 */
public final class TokenSnapshot {
    /**
     * What happened to the signed-in user's token.
     */
    public enum State {
        SIGNED_IN,
        SIGNED_OUT
    }
}
