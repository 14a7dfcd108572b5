/*
 * A mutable bean holding the app's ids, its main and backup gateway hosts with their HTTPS ports,
 * and its client token. Each field has a plain getter and setter.
 */
package com.huawei.agconnect.cloud.database;

/**
 * The app's details that CertificateService hands to the native layer: its ids, the main and backup
 * gateway hosts with their ports, and its client token.
 */
class AppInfo {
    /**
     * Every string field starts as "" rather than null, so readers get a non-null value until a
     * setter stores null.
     */
    private String appId = "";
    private String clientId = "";
    private String productId = "";
    private String domainURL = "";
    /**
     * The port paired with domainURL; like backHttpsPort, it is 0 until set.
     */
    private int httpsPort;
    private String backDomainURL = "";
    /**
     * The port paired with backDomainURL, the backup host.
     */
    private int backHttpsPort;
    private String clientToken = "";

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDomainURL() {
        return domainURL;
    }

    public void setDomainURL(String domainURL) {
        this.domainURL = domainURL;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getBackDomainURL() {
        return backDomainURL;
    }

    public void setBackDomainURL(String backDomainURL) {
        this.backDomainURL = backDomainURL;
    }

    public int getBackHttpsPort() {
        return backHttpsPort;
    }

    public void setBackHttpsPort(int backHttpsPort) {
        this.backHttpsPort = backHttpsPort;
    }

    public String getClientToken() {
        return clientToken;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }
}
