/*
 * An exception that carries an integer code. It is built either from a message and code, or from a
 * service response's message and code; getMsgByCode gives text for the codes that local checks
 * return.
 */
package com.huawei.agconnect.auth;

import com.huawei.agconnect.auth.internal.server.response.BaseResponse;

/**
 * An auth failure with its code: a local check's or the service's error response.
 */
public class AGCAuthException extends Exception {
    private final int code;

    public AGCAuthException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * The response must be non-null, since both of its fields are read.
     */
    public AGCAuthException(BaseResponse response) {
        this(response.message, response.code);
    }

    public int getCode() {
        return code;
    }

    /**
     * The message of a local check's code.
     */
    public static String getMsgByCode(int code) {
        // Covers the codes returned by EmailUser and PhoneUser checks. Their password code
        // 203818068 is not listed here, so it gives "unknown error 203818068".
        switch (code) {
            case 2:
                return "no user signed in";
            case 6:
                return "email verify code can not be null or empty";
            case 7:
                return "phone verify code can not be null or empty";
            case 8:
                return "phone can not be null or empty";
            case 203817223:
                return "email can not be null or empty";
            default:
                return "unknown error " + code;
        }
    }
}
