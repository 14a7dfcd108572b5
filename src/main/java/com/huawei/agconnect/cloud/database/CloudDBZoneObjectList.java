package com.huawei.agconnect.cloud.database;

/**
 * The objects that a query found, in order, as objects of the queried class. The native layer
 * fills the list that its handle stands for.
 */
public class CloudDBZoneObjectList<T extends CloudDBZoneObject> {
    private final long objectListHandle;

    public CloudDBZoneObjectList(String regionName, long fetchHandle) {
        this.objectListHandle = nativeCreate(fetchHandle);
    }

    long getObjectListHandle() {
        return objectListHandle;
    }

    public int size() {
        return nativeSize(objectListHandle);
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index " + index + " is out of the list.");
        }
        return (T) nativeGet(objectListHandle, index);
    }

    private static native long nativeCreate(long fetchHandle);

    private static native int nativeSize(long handle);

    private static native Object nativeGet(long handle, int index);
}
