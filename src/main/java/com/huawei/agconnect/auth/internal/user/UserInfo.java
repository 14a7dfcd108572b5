package com.huawei.agconnect.auth.internal.user;

/**
 * An account as the auth service describes it.
 */
public class UserInfo {
    public String uid;
    public String email;
    public String phone;
    public int passwordSetted;
}
