package com.huawei.agconnect.cloud.database;

/**
 * Defines error codes.
 *
 */
enum ErrorCode {
    /**
     * code and getCode() return the same number. The field is public, so either can be read.
     */
    INDEX_NOT_FOUND(1001007);

    /**
     * Error code number.
     */
    public final int code;

    /**
     * Creates an object.
     *
     * @param code Error code number.
     */
    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Obtains the error code.
     *
     * @return An int as the error code.
     */
    public int getCode() {
        return this.code;
    }
}
