package com.huawei.agconnect.auth.internal.server.response;

/**
 * Answer to deleting an account.
 */
public class a_2 extends BaseResponse {
}
