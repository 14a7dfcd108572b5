package com.huawei.agconnect.cloud.database.exceptions;

/**
 * A failure of a cloud database operation, with the error code that the native layer gives.
 */
public class AGConnectCloudDBException extends Exception {
    private final int code;

    public AGConnectCloudDBException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
