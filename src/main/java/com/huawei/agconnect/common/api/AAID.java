package com.huawei.agconnect.common.api;

import java.util.UUID;

/**
 * The app's anonymous id on this device, made once.
 */
public enum AAID {
    INSTANCE;

    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }
}
