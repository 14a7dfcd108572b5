package com.huawei.agconnect.cloud.database;

/**
 * The server's status, filled by the native layer.
 */
public class ServerStatus {
    private long serverTimestamp;

    private ServerStatus() {
    }

    static ServerStatus build() {
        return new ServerStatus();
    }

    /**
     * The server's time in milliseconds since the epoch.
     */
    public long getServerTimestamp() {
        return serverTimestamp;
    }
}
