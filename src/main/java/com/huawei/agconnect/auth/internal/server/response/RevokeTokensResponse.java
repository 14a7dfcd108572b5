package com.huawei.agconnect.auth.internal.server.response;

/**
 * Answer to revoking tokens.
 */
public class RevokeTokensResponse extends BaseResponse {
}
