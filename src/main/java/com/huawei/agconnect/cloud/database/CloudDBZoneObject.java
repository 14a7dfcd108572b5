package com.huawei.agconnect.cloud.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The base of every object type class. A subclass declares its fields, names its primary keys with
 * PrimaryKeys, and passes its own class to this constructor.
 */
public abstract class CloudDBZoneObject {
    private final Class<? extends CloudDBZoneObject> objectTypeClass;

    /**
     * The byte size of the values last written by generateDataMap.
     */
    private long objectSize;

    protected CloudDBZoneObject(Class<? extends CloudDBZoneObject> objectTypeClass) {
        this.objectTypeClass = objectTypeClass;
    }

    public String getObjectTypeName() {
        return DatabaseAnnotations.getObjectTypeName(objectTypeClass);
    }

    public String getPackageName() {
        String name = objectTypeClass.getName();
        return name.substring(0, Math.max(name.lastIndexOf('.'), 0));
    }

    long getObjectSize() {
        return objectSize;
    }

    /**
     * Every String and Text value must pass the string checks, and a String value the length check.
     */
    void checkStringFieldValid(CloudDBZoneObject object) {
        for (Field field : getFields()) {
            Object value = readField(field, object);
            if (value instanceof Text) {
                ArgumentChecker.checkStringValid(((Text) value).get());
            } else if (value instanceof String) {
                ArgumentChecker.checkStringLength((String) value);
                ArgumentChecker.checkStringValid((String) value);
            }
        }
    }

    /**
     * Writes the object's values into a new native object, by their mapped field names, and
     * returns its handle; releaseNativeObject frees it. Dates go as milliseconds, Text as its string.
     */
    long generateDataMap(CloudDBZoneObject object) {
        checkStringFieldValid(object);
        long handle = nativeCreateObject(getObjectTypeName());
        long size = 0;
        for (Field field : getFields()) {
            Object value = readField(field, object);
            if (value instanceof Date) {
                value = ((Date) value).getTime();
            } else if (value instanceof Text) {
                value = ((Text) value).get();
            }
            size += sizeOf(value);
            nativePutValue(handle, DatabaseAnnotations.getFieldName(field), value);
        }
        objectSize = size;
        return handle;
    }

    static void releaseNativeObject(long handle) {
        nativeRelease(handle);
    }

    private List<Field> getFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : objectTypeClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object readField(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("The field " + field.getName() + " can not be read.");
        }
    }

    private static long sizeOf(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8).length;
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length;
        }
        if (value instanceof Boolean || value instanceof Byte) {
            return 1;
        }
        if (value instanceof Short) {
            return 2;
        }
        return value instanceof Integer || value instanceof Float ? 4 : 8;
    }

    private static native long nativeCreateObject(String objectTypeName);

    private static native void nativePutValue(long handle, String fieldName, Object value);

    private static native void nativeRelease(long handle);
}
