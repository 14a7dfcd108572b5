package com.huawei.agconnect.auth.internal.server.request;

import core.AppInstance;

/**
 * Signs in a new anonymous user.
 */
public class AnonymousSignInRequest extends BaseSignInRequest {
    public AnonymousSignInRequest(AppInstance instance) {
    }
}
