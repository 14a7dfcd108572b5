package com.huawei.agconnect.auth.internal.server.response;

/**
 * Answer to a password reset.
 */
public class ResetPasswordResponse extends BaseResponse {
}
