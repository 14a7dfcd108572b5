package com.huawei.agconnect.auth.internal.server.request;

import core.AppInstance;

/**
 * Signs in to an account by phone or through a provider.
 */
public class i_2 extends h_2 {
    public i_2(AppInstance instance) {
    }
}
