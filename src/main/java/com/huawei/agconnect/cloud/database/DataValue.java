/*
 * Pairs a FieldType with a Java value so that it can be handed to native code as a typed value.
 * Each typed constructor throws IllegalArgumentException when the FieldType does not match the
 * argument's Java type. The Object constructor skips that check and converts only Date. getHandle
 * and encryptedObject both send the stored type code and value to native methods.
 */
package com.huawei.agconnect.cloud.database;

import java.util.Date;

/**
 * data value wrapper
 */
class DataValue {
    private final FieldType type;

    /**
     * Holds the boxed value. For DATE types it holds the epoch milliseconds as a Long, never the
     * Date itself.
     */
    private final Object object;

    /**
     * Accepts any pairing without a type check. Overload resolution sends primitive, String,
     * byte[], Date and Text arguments to the checked constructors, so new
     * DataValue(OBJECT_FIELD_TYPE_LONG, 0L) uses the long constructor, and only other reference
     * types land here.
     */
    public DataValue(FieldType type, Object value) {
        this.type = type;
        // A Date is stored as getTime() milliseconds, the same form the Date constructor uses, so
        // both paths give native code a long.
        if (value instanceof Date) {
            this.object = ((Date) value).getTime();
        } else {
            this.object = value;
        }
    }

    public DataValue(FieldType type, boolean value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_BOOLEAN) {
            throw new IllegalArgumentException(
                    "Field type does not match field value, field type is "
                            + type
                            + " value type is boolean.");
        }
        this.type = type;
        this.object = value;
    }

    public DataValue(FieldType type, byte value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_BYTE) {
            throw new IllegalArgumentException(
                    "Field type does not match field value, field type is "
                            + type
                            + " value type is byte.");
        }
        this.type = type;
        this.object = value;
    }

    public DataValue(FieldType type, short value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_SHORT) {
            throw new IllegalArgumentException(
                    "Field type does not match field value, field type is "
                            + type
                            + " value type is short.");
        }
        this.type = type;
        this.object = value;
    }

    public DataValue(FieldType type, int value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_INT) {
            throw new IllegalArgumentException(
                    "Field type does not match field value, field type is "
                            + type
                            + " value type is int.");
        }
        this.type = type;
        this.object = value;
    }

    public DataValue(FieldType type, long value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_LONG) {
            throw new IllegalArgumentException(
                    "Field type does not match field value, field type is "
                            + type
                            + " value type is long.");
        }
        this.type = type;
        this.object = value;
    }

    public DataValue(FieldType type, float value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_FLOAT) {
            throw new IllegalArgumentException(
                    "Field type does not match field value, field type is "
                            + type
                            + " value type is float.");
        }
        this.type = type;
        this.object = value;
    }

    public DataValue(FieldType type, double value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_DOUBLE) {
            throw new IllegalArgumentException(
                    "Field type does not match field value, field type is "
                            + type
                            + " value type is double.");
        }
        this.type = type;
        this.object = value;
    }

    public DataValue(FieldType type, byte[] value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_BYTE_ARRAY) {
            throw new IllegalArgumentException(
                    "Field type does not match field value, field type is "
                            + type
                            + " value type is byte array.");
        }
        this.type = type;
        this.object = value;
    }

    public DataValue(FieldType type, String value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_STRING) {
            throw new IllegalArgumentException("Field type does not match field value, field type is "
                    + type
                    + " value type is String.");
        }
        this.type = type;
        this.object = value;
    }

    /**
     * value.getTime() throws NullPointerException on a null Date, so a null date cannot be wrapped
     * through this constructor.
     */
    public DataValue(FieldType type, Date value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_DATE) {
            throw new IllegalArgumentException(
                    "Field type does not match field value, field type is "
                            + type
                            + " value type is Date.");
        }
        this.type = type;
        this.object = value.getTime();
    }

    public DataValue(FieldType type, Text value) {
        if (type != FieldType.OBJECT_FIELD_TYPE_TEXT) {
            throw new IllegalArgumentException(
                    "Field type does not match field value, field type is "
                            + type
                            + " value type is Text.");
        }
        this.type = type;
        this.object = value;
    }

    /**
     * Hands the stored type code and value to native code together with the given cipher inputs,
     * and returns whatever string the native side produces.
     */
    public String encryptedObject(String authCipher, long time, String cipherValue, String identify) {
        return nativeEncryptedObject(authCipher, time, cipherValue, identify, this.type.getValue(), this.object);
    }

    /**
     * Each call makes a new native value from the stored type and object, so calling it twice
     * yields two separate handles.
     */
    public long getHandle() {
        return nativeCreate(this.type.getValue(), this.object);
    }

    private static native long nativeCreate(int fieldType, Object value);

    private static native String nativeEncryptedObject(String authCipher, long time, String cipherValue, String identify, int fieldType, Object value);
}
