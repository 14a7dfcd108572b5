package com.huawei.agconnect.auth.internal.server.response;

/**
 * Answer to deleting an account.
 */
public class DeleteUserResponse extends BaseResponse {
}
