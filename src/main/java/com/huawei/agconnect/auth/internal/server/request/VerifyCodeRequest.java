package com.huawei.agconnect.auth.internal.server.request;

/**
 * Asks for a verification code to be sent to an email or a phone (the other is null).
 */
public class VerifyCodeRequest {
    public String email;
    public String phone;
    public int action;
    public String lang;
    public int sendInterval;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setSendInterval(int sendInterval) {
        this.sendInterval = sendInterval;
    }
}
