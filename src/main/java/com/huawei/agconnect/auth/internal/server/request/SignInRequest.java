package com.huawei.agconnect.auth.internal.server.request;

import core.AppInstance;

/**
 * Signs in to an account by phone or through a provider.
 */
public class SignInRequest extends BaseSignInRequest {
    public SignInRequest(AppInstance instance) {
    }
}
