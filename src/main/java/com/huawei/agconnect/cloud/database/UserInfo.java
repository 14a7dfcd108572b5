/*
 * A mutable holder of a user id, a sign-in flag and an access token. The strings start empty
 * rather than null, and the flag starts false.
 */
package com.huawei.agconnect.cloud.database;

/**
 * The signed-in user's details that CertificateService hands to the native layer.
 */
class UserInfo {
    private String userId = "";
    private boolean isLoginUser;
    private String accessToken = "";

    public String getUserId() {
        return userId;
    }

    /**
     * The setters store what they are given, so null replaces the empty default.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isLoginUser() {
        return isLoginUser;
    }

    public void setIsLoginUser(boolean isLoginUser) {
        this.isLoginUser = isLoginUser;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
