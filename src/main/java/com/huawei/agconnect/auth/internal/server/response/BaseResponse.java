package com.huawei.agconnect.auth.internal.server.response;

/**
 * The service's answer: code 0 with the response's values, or an error code and message.
 */
public class BaseResponse {
    public int code;
    public String message;

    public boolean isSuccess() {
        return code == 0;
    }
}
