package com.huawei.agconnect.cloud.database;

/**
 * The value of a Text field: a string that may be longer than a String field allows.
 */
public final class Text {
    private final String value;

    public Text(String value) {
        this.value = value;
    }

    public String get() {
        return value;
    }
}
