package com.huawei.agconnect.auth.internal.server.request;

/**
 * Asks for the app's client token with its client id and secret.
 */
public class ClientTokenRequest {
    public final String clientId;
    public final String clientSecret;

    public ClientTokenRequest(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
