package com.huawei.agconnect.auth.internal.server.response;

/**
 * Answer to a password reset.
 */
public class h_2 extends BaseResponse {
}
