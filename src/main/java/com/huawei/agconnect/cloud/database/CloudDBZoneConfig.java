/*
 * Checks a zone's name, sync property and access property in the constructor, keeps them with a
 * persistence flag, and turns them into a native configuration whose handle it holds.
 * generateCloudDBZoneConfig frees any earlier native copy before making a new one, so calling it
 * again after setPersistenceEnabled passes the new flag. destroy frees the copy and resets the
 * handle, so a second destroy does nothing.
 */
package com.huawei.agconnect.cloud.database;

/**
 * The configuration of a CloudDBZone: its name, how it syncs, who may access it and whether its
 * data persists on the device. The native copy made by generateCloudDBZoneConfig lives until destroy.
 */
public class CloudDBZoneConfig {
    public enum CloudDBZoneSyncProperty {
        CLOUDDBZONE_LOCAL_ONLY,
        CLOUDDBZONE_CLOUD_CACHE
    }

    public enum CloudDBZoneAccessProperty {
        CLOUDDBZONE_PUBLIC
    }

    private final String cloudDBZoneName;
    private final CloudDBZoneSyncProperty syncProperty;
    private final CloudDBZoneAccessProperty accessProperty;
    /**
     * Read only by generateCloudDBZoneConfig, so a change after that call reaches the native copy
     * only when it is made again.
     */
    private boolean persistenceEnabled = true;
    /**
     * Zero means no native copy exists.
     */
    private long nativeHandle;

    public CloudDBZoneConfig(String cloudDBZoneName, CloudDBZoneSyncProperty syncProperty,
            CloudDBZoneAccessProperty accessProperty) {
        if (ArgumentChecker.isNullOrEmpty(cloudDBZoneName)) {
            throw new IllegalArgumentException("CloudDBZone name must not be null or empty.");
        }
        ArgumentChecker.checkNotNull(syncProperty, "Sync property must not be null.");
        ArgumentChecker.checkNotNull(accessProperty, "Access property must not be null.");
        this.cloudDBZoneName = cloudDBZoneName;
        this.syncProperty = syncProperty;
        this.accessProperty = accessProperty;
    }

    public String getCloudDBZoneName() {
        return cloudDBZoneName;
    }

    public CloudDBZoneSyncProperty getSyncProperty() {
        return syncProperty;
    }

    public boolean getPersistenceEnabled() {
        return persistenceEnabled;
    }

    public void setPersistenceEnabled(boolean persistenceEnabled) {
        this.persistenceEnabled = persistenceEnabled;
    }

    long generateCloudDBZoneConfig() {
        // Frees the earlier copy first, so making the configuration again does not leave the old
        // handle unreleased.
        destroy();
        // The enums go as their ordinals, for example CLOUDDBZONE_CLOUD_CACHE as 1, so reordering
        // the constants changes what the native side receives.
        nativeHandle = nativeCreate(cloudDBZoneName, syncProperty.ordinal(), accessProperty.ordinal(), persistenceEnabled);
        return nativeHandle;
    }

    void destroy() {
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    private static native long nativeCreate(String name, int syncProperty, int accessProperty, boolean persistenceEnabled);

    private static native void nativeDestroy(long handle);
}
