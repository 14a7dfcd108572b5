package com.huawei.agconnect.auth.internal.server.request;

import core.AppInstance;

/**
 * Signs in a new anonymous user.
 */
public class g_2 extends h_2 {
    public g_2(AppInstance instance) {
    }
}
