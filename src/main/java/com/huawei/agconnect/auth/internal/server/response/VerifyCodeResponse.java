package com.huawei.agconnect.auth.internal.server.response;

/**
 * Answer to a verification code request, in seconds.
 */
public class VerifyCodeResponse extends BaseResponse {
    public String shortestInterval;
    public String validityPeriod;

    public String getShortestInterval() {
        return shortestInterval;
    }

    public String getValidityPeriod() {
        return validityPeriod;
    }
}
