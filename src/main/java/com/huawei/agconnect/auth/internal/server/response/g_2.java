package com.huawei.agconnect.auth.internal.server.response;

/**
 * Answer to revoking tokens.
 */
public class g_2 extends BaseResponse {
}
