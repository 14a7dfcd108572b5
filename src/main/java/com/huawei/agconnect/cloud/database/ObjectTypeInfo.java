/*
 * A mutable holder, filled through its setters, that describes a set of object types. Its fields
 * stay null or zero until they are set.
 */
package com.huawei.agconnect.cloud.database;

import java.util.List;

/**
 * The object types to create: their classes, their version and the format version of the
 * description.
 */
public class ObjectTypeInfo {
    /**
     * Stored and returned as given, not copied, so later changes to the caller's list show through
     * the getter.
     */
    private List<Class<?>> objectTypes;
    private long objectTypeVersion;
    private int formatVersion;

    public List<Class<?>> getObjectTypes() {
        return objectTypes;
    }

    public void setObjectTypes(List<Class<?>> objectTypes) {
        this.objectTypes = objectTypes;
    }

    public long getObjectTypeVersion() {
        return objectTypeVersion;
    }

    public void setObjectTypeVersion(long objectTypeVersion) {
        this.objectTypeVersion = objectTypeVersion;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }
}
