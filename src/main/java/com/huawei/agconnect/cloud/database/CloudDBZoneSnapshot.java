package com.huawei.agconnect.cloud.database;

/**
 * A query's result: its objects, whether they came from the cloud and whether some of them have
 * writes that are not synced yet.
 */
public class CloudDBZoneSnapshot<T extends CloudDBZoneObject> {
    private CloudDBZoneObjectList<T> snapshotObjects;
    private boolean isFromCloud;
    private boolean hasPendingWrites;

    public CloudDBZoneObjectList<T> getSnapshotObjects() {
        return snapshotObjects;
    }

    void setSnapshotObjects(CloudDBZoneObjectList<T> snapshotObjects) {
        this.snapshotObjects = snapshotObjects;
    }

    public boolean isFromCloud() {
        return isFromCloud;
    }

    public void setIsFromCloud(boolean isFromCloud) {
        this.isFromCloud = isFromCloud;
    }

    public boolean hasPendingWrites() {
        return hasPendingWrites;
    }

    public void setHasPendingWrites(boolean hasPendingWrites) {
        this.hasPendingWrites = hasPendingWrites;
    }
}
